/*
 * BitmapLoader for an Android resource id. Drawables are decoded with decodeResource; other ids
 * are read as raw resource streams. Both ask for ARGB_8888. isReady is always true, so enqueue
 * sends these to secondQueue.
 */
package cn.lanbetec.opengl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceTexture extends BitmapLoader {
	
	private final int resourceId;
	
	private final boolean drawable;
	
	public ResourceTexture(int loadId, boolean isDrawable) {
		resourceId = loadId;
		drawable = isDrawable;
	}

	@Override
	protected Bitmap decodeBitmap(GalleryView view) {
		if (drawable) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			return BitmapFactory.decodeResource(view.getResources(),
					resourceId, opts);
		}
		Bitmap m = null;
		// Decode exceptions are swallowed and return null, which uploadTexture then records as
		// state 4.
		InputStream is = view.getResources().openRawResource(resourceId);
		if (is != null) {
			try {
				BitmapFactory.Options op = new BitmapFactory.Options();
				op.inPreferredConfig = Bitmap.Config.ARGB_8888;
				m = BitmapFactory.decodeStream(is, null, op);
			} catch (Exception e) {
			} finally {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return m;
	}

	@Override
	public boolean isReady() {
		return true;
	}
}
