/*
 * Dialog body that inflates ctl_new_folder_dialog_control into itself and looks up the name field
 * once, in the constructor; getValue then reads the field's current text on every call.
 */
package com.torbedor.ting.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import tiger.unfamous.R;

/**
 * 新建文件夹对话框的内容：一个输入文件夹名称的编辑框
 */
public class NewFolderDialogView extends LinearLayout {

    private View mView;
    private EditText mEditText;

    public NewFolderDialogView(Context context) {
        super(context);

        LayoutInflater mInflater = LayoutInflater.from(context);
        this.mView = mInflater.inflate(R.layout.ctl_new_folder_dialog_control, this);

        // The cast requires editTextNewFolderName to be an EditText in that layout; if the id is
        // missing, findViewById returns null and getValue throws.
        this.mEditText = (EditText) this.mView.findViewById(R.id.editTextNewFolderName);
    }

    /**
     * The typed folder name without leading and trailing blanks, so a name of blanks only is
     * empty.
     */
    public String getValue() {
        return mEditText.getText().toString().trim();
    }
}
