package cn.lanbetec.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

/**
 * The full-screen photo, read from its content uri and sampled down to about the screen's size.
 */
public final class ThumbnailLoader extends BitmapLoader {
	private final String uri;
	private final Context context;

	public ThumbnailLoader(String uri, Context context, MediaItem item) {
		this.uri = uri;
		this.context = context;
	}

	@Override
	protected Bitmap decodeBitmap(GalleryView view) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		decode(opts);
		// Unreadable or empty content has no bounds and gives no bitmap.
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		// The largest power-of-two sample that keeps both sides at least the screen's size.
		int sample = 1;
		// A 4000 x 3000 photo on a 320 x 480 screen: 2 gives 2000 x 1500, 4 gives 1000 x 750, 8
		// would give 375 high, under 480, so 4 is used.
		while (opts.outWidth / (sample * 2) >= ContextHelper.screenWidth
				&& opts.outHeight / (sample * 2) >= ContextHelper.screenHeight) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return decode(opts);
	}

	private Bitmap decode(BitmapFactory.Options opts) {
		ParcelFileDescriptor fd = null;
		try {
			// A missing or unreadable uri throws FileNotFoundException, an IOException, and yields
			// null.
			fd = context.getContentResolver().openFileDescriptor(Uri.parse(uri), "r");
			return BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, opts);
		} catch (IOException e) {
			return null;
		} finally {
			if (fd != null) {
				try {
					// Closed after the decode has read from it; a close failure is ignored.
					fd.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * The shown photo has the second queue's thread to itself.
	 */
	@Override
	public boolean isReady() {
		return true;
	}
}
