/*
 * Builds a configurable alert dialog with a title, a scrollable message, an optional secondary
 * message, an optional checkbox, an optional custom content view and one to three buttons. Callers
 * set everything through the config and set methods before the dialog is first shown, because
 * onCreate reads those fields once to fill the inflated layout and nothing reapplies them later.
 * Yes, No and Middle clicks run their Runnables and then dismiss the dialog. The Yes path is
 * shared with raiseYesAction: predictYes can veto it, and it reports the checkbox state to
 * onCheckResult before onYes runs.
 */
package com.torbedor.ting.controls;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.AppModule;

import tiger.unfamous.R;

/**
 * 富客alert dialog
 */
public class SaAlertDialog extends Dialog {
    /**
     * Visible button count, read in onCreate: 1 keeps only Yes, 2 keeps Yes and No, and any other
     * value leaves all three shown.
     */
    private int btnNum = 2;
    private String title;
    private String msg;
    private String secondaryMsg;
    private ViewGroup contentArea;
    private String yesText;
    private String noText;
    private String middleText;
    private Runnable onYes;
    private Runnable onNo;
    protected Runnable onMiddle;
    private String checkBoxText;
    private Action<Boolean> onCheckResult;
    private boolean defaultChecked;
    /**
     * Message size passed to TextView.setTextSize, so it is in scaled pixels; 0 keeps the size
     * from the layout.
     */
    private int contentTextSize;
    /** 钩子,拦截YES事件 */
    public Predict<Boolean> predictYes;

    /** constructor */
    public SaAlertDialog(Context context) {
        // Every instance uses the saBaseDlgStyle theme.
        super(context, R.style.saBaseDlgStyle);
    }

    /** 自定义view,替换内容区域 */
    private View contentView;

    /** dlg创建回调 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // title
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alertdlgview);
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        // A null or empty string leaves the layout's own text in place; the message and the button
        // labels follow the same rule.
        if (!TextUtils.isEmpty(title))
            tvTitle.setText(title);

        // content
        TextView tvContent = (TextView) findViewById(R.id.tvContent);
        if (!TextUtils.isEmpty(msg)) {
            tvContent.setText(msg);
            // The text size is applied only when a message is set, so contentTextSize alone has no
            // effect.
            if (contentTextSize != 0) {
                tvContent.setTextSize(contentTextSize);
            }
        }

        // buttons
        final Button btnYes = (Button) findViewById(R.id.btnYes);
        if (!TextUtils.isEmpty(yesText))
            btnYes.setText(yesText);
        final Button btnNo = (Button) findViewById(R.id.btnNo);
        if (!TextUtils.isEmpty(noText))
            btnNo.setText(noText);

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                raiseYesAction();
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onNo != null)
                    onNo.run();
                // The dismiss is posted to the current thread's Handler, so it runs after this
                // click handler and onNo have returned.
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        dismiss();
                    }
                });
            }
        });

        final Button btnMiddle = (Button) findViewById(R.id.btnMiddle);
        if (!TextUtils.isEmpty(middleText))
            btnMiddle.setText(middleText);
        btnMiddle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMiddle != null)
                    onMiddle.run();
                // Unlike Yes and No, the middle button dismisses synchronously, right after
                // onMiddle.
                dismiss();
            }
        });
        // All buttons start visible in the layout and are only hidden here; btnNum 3 hides
        // nothing.
        if (btnNum == 1) {
            btnNo.setVisibility(View.GONE);
            btnMiddle.setVisibility(View.GONE);
        } else if (btnNum == 2) {
            btnMiddle.setVisibility(View.GONE);
        }

        // content scrollable
        tvContent.setMovementMethod(ScrollingMovementMethod
                .getInstance());

        // secondary msg
        if (!TextUtils.isEmpty(secondaryMsg)) {
            TextView tvSecondaryContent = (TextView) findViewById(R.id.tvSecondaryContent);
            tvSecondaryContent.setMovementMethod(ScrollingMovementMethod
                    .getInstance());
            tvSecondaryContent.setText(secondaryMsg);
            tvSecondaryContent.setVisibility(View.VISIBLE);

        }

        // checkbox
        if (!TextUtils.isEmpty(checkBoxText)) {
            // The checkbox area becomes visible only when label text was configured; otherwise
            // cbDlgCheckBox stays null.
            findViewById(R.id.areaCheckbox).setVisibility(View.VISIBLE);

            cbDlgCheckBox = (CheckBox) findViewById(R.id.cbDlgCheckBox);
            tvCheckBoxText = (TextView) findViewById(R.id.tvCheckBoxText);
            tvCheckBoxText.setText(checkBoxText);
            cbDlgCheckBox.setChecked(defaultChecked);

            // A click anywhere in the area, including the label, flips the box.
            findViewById(R.id.areaCheckbox).setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean toCheck = !cbDlgCheckBox.isChecked();
                    cbDlgCheckBox.setChecked(toCheck);
                }
            });
        }

        // custom content view
        if (contentView != null) {
            contentArea = (ViewGroup) findViewById(R.id.contentArea);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Removing the existing children makes the custom view the only child of contentArea,
            // sized to full width and wrapped height.
            contentArea.removeAllViews();
            contentArea.addView(contentView, lp);
        }

        // hideButtons takes precedence over btnNum and hides all three buttons, whatever count was
        // set.
        if (hideButtons) {
            this.findViewById(R.id.btnYes).setVisibility(View.GONE);
            this.findViewById(R.id.btnMiddle).setVisibility(View.GONE);
            this.findViewById(R.id.btnNo).setVisibility(View.GONE);
        }
    }

    /** 检查checkbox状态,回调 */
    protected void callbackCheckResult() {
        if (onCheckResult != null) {
            // Reads the live checkbox, which onCreate assigns only when checkBoxText was
            // non-empty.
            boolean result = cbDlgCheckBox.isChecked();
            onCheckResult.execute(result);
        }
    }

    /** 提供替换add的方案,添加自有view进入alert */
    public void alterCustomView(View customView) {
        // Stored only; it takes effect when onCreate runs.
        contentView = customView;
    }

    /** --- configure messages --- */
    public void configText(int titleResId, int msgResId) {
        // Both resource ids are resolved immediately through AppModule.getString, then passed to
        // the String overload.
        String title = AppModule.getString(titleResId);
        String msg = AppModule.getString(msgResId);
        configText(title, msg);
    }

    public void configText(String title, String msg) {
        this.title = title;
        this.msg = msg;
    }

    /**
     * The secondary message is shown in its own scrollable text view, and only when it is
     * non-empty.
     */
    public void configText(String title, String msg, String secondaryMsg) {
        this.title = title;
        this.msg = msg;
        this.secondaryMsg = secondaryMsg;
    }

    /** --- configure buttons --- */
    public void configYesButton(int yesResId, Runnable onYes) {
        String yesText = AppModule.getString(yesResId);
        configYesButton(yesText, onYes);
    }

    public void configYesButton(String yesText, Runnable onYes) {
        this.yesText = yesText;
        this.onYes = onYes;
    }

    public void configNoButton(String noText, Runnable onNo) {
        this.noText = noText;
        this.onNo = onNo;
    }

    public void configNoButton(int noResId, Runnable onNo) {
        String noText = AppModule.getString(noResId);
        configNoButton(noText, onNo);
    }

    public void configMiddleButton(String middleText, Runnable onMiddle) {
        this.middleText = middleText;
        this.onMiddle = onMiddle;
    }

    // 按钮数量:1,2,3; 默认两个:yes/no
    public void setButtonNum(int btnNum) {
        // Expected values are 1, 2 or 3, interpreted in onCreate.
        this.btnNum = btnNum;
    }

    public void setContentTextSize(int contentTextSize) {
        this.contentTextSize = contentTextSize;
    }


    /** --- configure checkbox --- */
    private CheckBox cbDlgCheckBox;
    private TextView tvCheckBoxText;

    public void configCheckBox(String checkBoxText,
                               Action<Boolean> onCheckResult, boolean defaultCheckResult) {
        // defaultCheckResult sets the initial checked state, and onCheckResult later receives the
        // final state when Yes is taken.
        this.checkBoxText = checkBoxText;
        this.onCheckResult = onCheckResult;
        this.defaultChecked = defaultCheckResult;
    }

    private boolean hideButtons;

    public void hideButtons() {
        hideButtons = true;
    }

    /**
     * Order: a predictYes result of false returns without dismissing, then the checkbox result,
     * then onYes, then a posted dismiss. onCheckResult fires only when onYes is set. Example: if
     * predictYes returns false, the dialog stays open and no callback runs.
     */
    public void raiseYesAction() {
        if (predictYes != null && !predictYes.execute())
            return;
        if (onYes != null) {
            callbackCheckResult();
            onYes.run();
        }
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    /**
     * Single-method hook that returns a value; predictYes uses it with Boolean, where false
     * cancels the Yes action.
     */
    public interface Predict<T> {
        T execute();
    }
}
