/*
 * Closes the gallery's chooser dialog when the view it is attached to is clicked.
 */
package cn.lanbetec.opengl;

import android.view.View;

final class DismissClickListener implements
		View.OnClickListener {
	final Gallery gallery;

	DismissClickListener(Gallery gallery) {
		this.gallery = gallery;
	}

	public final void onClick(View v) {
		gallery.chooserDialog.dismiss();
	}
}
