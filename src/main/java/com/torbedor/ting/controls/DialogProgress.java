/*
 * Wraps a progress dialog that is created once, on the current activity, by init(), which must run
 * before show() or lockIndicator(). The dialog is set not cancelable, so the back key is handled
 * by its key listener instead, and cancelling sends the stored parameter to an optional listener.
 * lockIndicator makes the back key stop cancelling the dialog.
 */
package com.torbedor.ting.controls;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.modules.localfiles.DialogLoadProgressBar;

import tiger.unfamous.R;

public class DialogProgress {

	public interface OnDialogEventListener {
		public void onCancel(Object param);
	}
	
	private DialogLoadProgressBar mProgressDialog;
	private OnDialogEventListener mDialogListener;
	private Object mDialogParam;
	private boolean hasLocked = false;
	
	public void init() {
		// Repeated calls reuse the existing dialog; release() dismisses it but keeps the object,
		// so a later init() does not build a new one.
		if (mProgressDialog == null) {
			mProgressDialog = new DialogLoadProgressBar(AppModule.getCurrentActivity(), false);
			mProgressDialog.setCancelable(false);
			// Fires on cancel() and on the back key below, not on dismiss(), so hide() and
			// release() do not notify the listener.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mDialogListener != null) {
						mDialogListener.onCancel(mDialogParam);
					}
				}
			});
			mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(android.content.DialogInterface dialog, int keyCode,
						android.view.KeyEvent event) {
					boolean result = false;
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_DOWN && !hasLocked) {
						result = true;
						mProgressDialog.cancel();
						// Resets the app-wide indicator count along with the cancel; cancel()
						// called from code does not do this.
						AppModule.resetIndicatorCountRef();
					}
					return result;
				}
			});
		}
	}
	
	public void release() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mDialogListener = null;
			mDialogParam = null;
		}
	}

	public void show(String text) {
		try {
			LogRoot.debug("tr", "show..." + text);
			// Null or empty text falls back to the default loading string.
			if (text != null && !text.equals("")) {
				mProgressDialog.setShowTextStr(text);
			} else {
				mProgressDialog.setShowTextId(R.string.tip_loading);
			}
			// Calling show() again while visible only changes the text.
			if (!mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		} catch (Exception ex) {
			LogRoot.error("tr", ex);
		}
	}

	public void cancel() {
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
		}
	}

	public void hide() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
	
	public void setDialogListener(OnDialogEventListener listen, Object param) {
		mDialogListener = listen;
		mDialogParam = param;
	}

	public void lockIndicator() {
		mProgressDialog.setCancelable(false);
		// Nothing in this class clears the lock, so it holds for the rest of this dialog's use.
		hasLocked = true;
	}

}
