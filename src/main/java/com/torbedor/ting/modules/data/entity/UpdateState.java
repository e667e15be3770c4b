package com.torbedor.ting.modules.data.entity;

/**
 *
 * 媒资更新状态
*/
public class UpdateState {
	/**
	 * 连载中
	 */
	public static final int IN_SERIES = 0;
	/**
	 * 暂停更新
	 */
	public static final int DISCONTINUE = 1;
	/**
	 * 完结
	 */
	public static final int END = 2;
}
