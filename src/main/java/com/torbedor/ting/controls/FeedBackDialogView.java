/*
 * Builds a feedback form from a radio group of fixed reasons plus an "other" choice with a
 * free-text box. Touching the text box checks "other". Checking "other" focuses the box and asks
 * for the soft keyboard, while any other choice hides the keyboard and clears focus. getValue
 * turns the checked choice into the codes "1" to "4" or the typed text, and falls back to "-1".
 * "other" starts out checked.
 */
package com.torbedor.ting.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import tiger.unfamous.R;

public class FeedBackDialogView extends LinearLayout {

    private Context mContext;
    private View mView;
    private InputMethodManager inputMethodManager;
    private RadioGroup mRadioGroup;
    private EditText mEditText;
    private TextView.OnEditorActionListener mOnEditorActionListener;
    private RadioButton mRadioButton;

    public FeedBackDialogView(Context context) {
        super(context);

        this.mContext = context;

        this.inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        LayoutInflater mInflater = LayoutInflater.from(context);
        // Inflating with this view as root attaches the layout as children and returns this view,
        // so mView and this find the same children.
        this.mView = mInflater.inflate(R.layout.ctl_feedback_dialog_control, this);

        this.mRadioGroup = (RadioGroup) this.mView.findViewById(R.id.radioGroup);

        this.mRadioButton = (RadioButton) this.findViewById(R.id.radio_other);

        this.mRadioGroup.setOnCheckedChangeListener(new CheckedChangeListener());

        this.mEditText = (EditText) this.mView.findViewById(R.id.edit_content);

        this.mEditText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the EditText still handle the touch itself, placing the
                // cursor and taking focus.
                if (!FeedBackDialogView.this.mRadioButton.isChecked())
                    FeedBackDialogView.this.mRadioButton.setChecked(true);

                return false;
            }
        });

        // The group listener is already registered, so if "other" was not checked yet this goes
        // through onCheckedChanged and focuses the text box.
        this.mRadioButton.setChecked(true);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        this.mEditText.setOnEditorActionListener(listener);
    }

    /**
     * "-1" remains when no button is checked (the group reports -1) or the checked id matches no
     * case. Choosing "other" with an empty box returns an empty string.
     */
    public String getValue() {
        String value = "-1";

        switch (mRadioGroup.getCheckedRadioButtonId()) {
            case R.id.radio_shengyinxiao:
                value = "1";
                break;

            case R.id.radio_youguanggao:
                value = "2";
                break;

            case R.id.radio_yinzhicha:
                value = "3";
                break;

            case R.id.radio_biaotidang:
                value = "4";
                break;

            case R.id.radio_other:
                mEditText.getText();
                value = mEditText.getText().toString();
                break;
        }

        return value;
    }

    private final class CheckedChangeListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.radio_other) {
                FeedBackDialogView.this.mEditText.requestFocus();
                FeedBackDialogView.this.inputMethodManager.showSoftInput(FeedBackDialogView.this.mEditText,
                                                                         InputMethodManager.SHOW_IMPLICIT);
            }
            else {
                // HIDE_NOT_ALWAYS keeps the keyboard up if the user opened it explicitly.
                FeedBackDialogView.this.inputMethodManager.hideSoftInputFromWindow(FeedBackDialogView.this.mEditText
                        .getWindowToken(),
                                                                                   InputMethodManager.HIDE_NOT_ALWAYS);
                FeedBackDialogView.this.mEditText.clearFocus();
            }

        }

    }
}
