/*
 * Waits five seconds on its own thread, then cancels the media store thumbnail request for one id,
 * as video or image per the flag. getThumbnail starts it just before its blocking call.
 */
package cn.lanbetec.opengl;

import android.content.Context;
import android.provider.MediaStore;

final class ThumbnailCanceller extends Thread {

	private final boolean video;
	private final Context context;
	private final long id;

	ThumbnailCanceller(boolean video, Context context, long id) {
		this.video = video;
		this.context = context;
		this.id = id;
	}

	public final void run() {
		try {
			sleep(5000);
		} catch (InterruptedException e) {
		}
		try {
			if (video)
				MediaStore.Video.Thumbnails.cancelThumbnailRequest(context.getContentResolver(), id);
			else
				MediaStore.Images.Thumbnails.cancelThumbnailRequest(context.getContentResolver(), id);
		} catch (Exception e) {
			// ignore
		}
	}
}
