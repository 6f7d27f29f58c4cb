/*
 * Handles a menu click by sending the shown full-screen item, if there is one, to an app chooser
 * as an ACTION_SEND carrying its mime type and its content uri as the stream.
 */
package cn.lanbetec.opengl;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

final class ShareMenuListener implements MenuItem.OnMenuItemClickListener {
	final Gallery gallery;

	ShareMenuListener(Gallery gallery) {
		this.gallery = gallery;
	}

	/**
	 * Offers the current item to every app that takes an ACTION_SEND of its type.
	 */
	public final boolean onMenuItemClick(MenuItem item) {
		DisplayItem displayItem = gallery.controller.getFullscreenItem();
		if (displayItem != null) {
			MediaItem mediaItem = displayItem.mediaItem;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType(mediaItem.mimeType);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(mediaItem.uri));
			gallery.showAppChooser(intent);
		}
		// Returns false even after sending, so the menu's usual handling of the click still runs.
		return false;
	}
}
