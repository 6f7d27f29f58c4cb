/*
 * Finishes the gallery activity, then dismisses the dialog whose button was clicked, whichever
 * button it was.
 */
package cn.lanbetec.opengl;

import android.content.DialogInterface;

final class ExitDialogClickListener implements
		DialogInterface.OnClickListener {
	final Gallery gallery;

	ExitDialogClickListener(Gallery gallery) {
		this.gallery = gallery;
	}

	public final void onClick(DialogInterface
			dialog, int which) {
		gallery.finish();
		dialog.dismiss();
	}
}
