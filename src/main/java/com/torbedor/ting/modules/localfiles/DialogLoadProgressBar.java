/*
 * A progress dialog with one text line. The text can be set before or after the layout exists. The
 * setters cache it in mText and update the TextView only once it exists, and onCreate applies any
 * cached text. It cannot be cancelled by touching outside the window.
 */
package com.torbedor.ting.modules.localfiles;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import com.torbedor.ting.base.AppModule;

import tiger.unfamous.R;

public class DialogLoadProgressBar extends Dialog {
    private TextView mShowTextView;
    private String mText;

    public DialogLoadProgressBar(Context context) {
        // This delegates to the theme constructor with the default dialog style.
        this(context, R.style.dialog, false);
    }

    public DialogLoadProgressBar(Context context, boolean isShow) {
        super(context, R.style.dialog);
    }

    public DialogLoadProgressBar(Context context, boolean cancelable,
                                 DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public DialogLoadProgressBar(Context context, int theme, boolean isShow) {
        super(context, theme);
    }
    /**
     * onCreate method
     * 
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_text_progress);
        mShowTextView = (TextView) findViewById(R.id.alert_text_show_id);
        // A null or empty mText leaves whatever text the layout defines.
        if (mText != null && !mText.equals("")) {
            mShowTextView.setText(mText);
        }
        // Outside touches are ignored, but the Back key still cancels unless setCancelable(false)
        // is called elsewhere.
        this.setCanceledOnTouchOutside(false);

    }
    /**
     * set the text in showing
     * @param strId
     */
    public void setShowTextId(int strId) {
        // The string is resolved through the application context when this is called, so it does
        // not follow a later locale change.
        mText = AppModule.getAppContext().getString(strId);
        if (mShowTextView != null) {
            mShowTextView.setText(mText);
        }
    }
    /**
     * set the text in showing
     * @param content the text need to show
     */
    public void setShowTextStr(String content) {
        mText = content;
        if (mShowTextView != null) {
            mShowTextView.setText(mText);
        }
    }
}
