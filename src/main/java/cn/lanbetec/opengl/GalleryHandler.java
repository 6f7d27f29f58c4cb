/*
 * Dispatches gallery messages on the handler's thread: what 0 runs the storage check, what 1
 * refreshes data, and other codes are ignored.
 */
package cn.lanbetec.opengl;

import android.os.Handler;
import android.os.Message;

final class GalleryHandler extends Handler {
	final Gallery gallery;

	GalleryHandler(Gallery gallery) {
		this.gallery = gallery;
	}

	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			Gallery.checkStorage(gallery);
			break;

		case 1:
			Gallery.refreshData(gallery);
			break;
		}
	}
}
