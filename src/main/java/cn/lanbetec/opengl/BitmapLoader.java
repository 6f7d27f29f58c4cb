package cn.lanbetec.opengl;

import android.graphics.Bitmap;

/**
 * A texture source. RenderState moves it through its states: 0 not loaded, 2 queued or decoding,
 * 3 uploaded, 4 decoding gave no bitmap.
 */
public abstract class BitmapLoader {
	public int state;
	public Bitmap bitmap;
	public int width;
	public int height;
	public int textureId;
	/**
	 * The used fraction of the power-of-two texture.
	 */
	public float scaleX = 1f;
	public float scaleY = 1f;
	/**
	 * The item's index in its album; the loader threads keep a load only near the shown items.
	 */
	public int order;
	public boolean pending;

	protected abstract Bitmap decodeBitmap(GalleryView view);

	public abstract boolean isReady();

	public final boolean isLoaded() {
		return state == 3;
	}

	/**
	 * Drops a decoded bitmap that was not uploaded; the GL texture goes when the loader is
	 * collected.
	 */
	public final void recycle() {
		// The field is cleared before recycling, so the loader never holds a recycled bitmap.
		Bitmap m = bitmap;
		bitmap = null;
		// An uploaded loader (state 3) keeps its state; any other state goes back to 0, so a later
		// bind queues it again.
		if (m != null && state != 3) {
			m.recycle();
		}
		if (state != 3) {
			state = 0;
		}
	}
}
