/*
 * A dialog of fixed width, centred and closed by a touch outside it. Its window height is either
 * the given height or, when wrapHeight is 1, fitted to the content view by DialogSizeTask once the
 * window is attached.
 */
package cn.com.dralafen;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cn.gl.gallery.R;

public final class ToyDialog extends Dialog {
	/**
	 * Shared with DialogSizeTask, which reposts this same task until the content has a measured
	 * height.
	 */
	Runnable sizeFixer = new DialogSizeTask(this);
	int wrapHeight = 0;
	View contentView;

	public ToyDialog(Context context, int width, int height, View contentView) {
		super(context, R.style.toyDialog);
		setContentView(contentView);

		this.contentView = contentView;
		Window window = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = width;
		if (wrapHeight == 1) {
			lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		} else {
			lp.height = height;
		}
		lp.gravity = Gravity.CENTER;
		window.setAttributes(lp);
		this.setCanceledOnTouchOutside(true);
	}

	public final void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Posting to the content view's queue lets the fitter run after this call returns, while
		// it retries until a height appears.
		if (wrapHeight == 1) {
			if (contentView != null) {
				contentView.post(sizeFixer);
			}
		}
	}
}
