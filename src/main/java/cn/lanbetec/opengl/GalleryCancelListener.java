/*
 * Finishes the gallery activity whenever a dialog it listens to is cancelled rather than
 * dismissed.
 */
package cn.lanbetec.opengl;

import android.content.DialogInterface;

final class GalleryCancelListener implements
		DialogInterface.OnCancelListener {
	final Gallery gallery;

	GalleryCancelListener(Gallery gallery) {
		this.gallery = gallery;
	}

	public final void onCancel(DialogInterface dialog) {
		gallery.finish();
	}
}
