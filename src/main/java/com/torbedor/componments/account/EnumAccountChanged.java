package com.torbedor.componments.account;

/**
 * 账号改变事件
 */
public enum EnumAccountChanged {

    /**
     * 登录
     */
    Login,
    /**
     * 更新数据
     */
    DataUpdated
}
