/*
 * Abstract base for secondary online views. Subclasses call onBack to run whatever back handler
 * the owner registered, and dispose releases that handler so it no longer runs.
 */
package com.torbedor.ting.modules.online;

import android.content.Context;

import com.torbedor.ting.base.IDispose;
import com.torbedor.ting.controls.RelativeLayoutEx;
import com.torbedor.ting.gui.IViewLifecycle;

public abstract class OnlineSecondaryBase extends RelativeLayoutEx implements IDispose, IViewLifecycle {

    private Runnable onBackHandler;

    public OnlineSecondaryBase(Context context) {
        super(context);
    }

    /**
     * 注册相应【后退按钮】事件的处理程序
     * 
     * @param onBack 要设置的用于相应后退按钮的事件处理程序
     */
    public void setOnBackHandler(Runnable onBack) {
        this.onBackHandler = onBack;
    }

    public abstract void setOnSwitchMenuAction(Runnable onSwitchMenu);

    /**
     * 设置页面主页面触屏方向检测结果发生器
     * 
     * @param handler 检测结果处理回调
     */
    public void setWebTouchDirectionDetectResultHandler(WebTouchDetectResultHandler handler) {
    }

    @Override
    public void dispose() {
        this.onBackHandler = null;
    }

    /**
     * 相应后退按钮事件
     */
    protected void onBack() {
        // Does nothing when no handler was set or after dispose has cleared it.
        if (onBackHandler != null) {
            onBackHandler.run();
        }
    }

}
