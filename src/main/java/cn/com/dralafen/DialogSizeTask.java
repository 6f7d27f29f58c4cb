/*
 * Runnable that sets a ToyDialog's window height to its content view's measured height and centres
 * the window.
 */
package cn.com.dralafen;

import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

final class DialogSizeTask implements Runnable {

	// Retries until the content view has been measured, then fits the window height to it.
	public void run() {
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// A dialog with no content view is left unchanged.
		if (dialog.contentView != null) {
			Log.e("CustomDialog", "view.getMeasuredHeight()" + dialog.contentView.getMeasuredHeight());
			if (dialog.contentView.getMeasuredHeight() != 0) {
				lp.height = dialog.contentView.getMeasuredHeight();
				lp.gravity = Gravity.CENTER;
				window.setAttributes(lp);
			} else {
				// Zero means not yet measured, so the dialog's sizeFixer, which is this task,
				// retries after 100 ms with no limit.
				dialog.contentView.postDelayed(dialog.sizeFixer, 100);
			}
		}
	}

	DialogSizeTask(ToyDialog toyDialog) {
		dialog = toyDialog;
	}

	final ToyDialog dialog;
}
