/*
 * Manages texture loading and GL upload for the gallery. Each BitmapLoader moves through states
 * such as 0 unloaded, 2 loading, 3 uploaded and bindable, and 4 decoded to no bitmap.
 * TextureLoader and ThumbnailLoader items go through static queues to four background
 * TextureLoadThreads, which decode them with prepareBitmap and place them on finishedQueue; other
 * loaders are decoded and uploaded at once on the GL thread. cleanupReleased, called every frame,
 * uploads one finished item and deletes GL textures whose loaders have been garbage collected,
 * tracked through weak TextureRefs.
 */
package cn.lanbetec.opengl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLUtils;
import android.util.Log;
import android.util.SparseArray;

import java.lang.ref.ReferenceQueue;

import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public final class RenderState {
	// The class manages all the textures in use and takes care of their
	// scheduling and preloading.

	static final ObjectDeque mainQueue = new ObjectDeque();
	/**
	 * The loader threads share these static queues: secondLoader serves priorityQueue, firstLoader
	 * serves secondQueue, and the other two serve mainQueue. Each queue is guarded by its own
	 * monitor.
	 */
	static final ObjectDeque secondQueue = new ObjectDeque();
	static final ObjectDeque priorityQueue = new ObjectDeque();
	static final ObjectDeque finishedQueue = new ObjectDeque();

	static TextureLoadThread firstLoader = null;
	static TextureLoadThread secondLoader = null;
	private static final TextureLoadThread[] loaders = new TextureLoadThread[4];

	/**
	 * Scratch id array for GL calls, used only from the GL thread.
	 */
	static final int[] mTmpInt = new int[1];

	// The resource cache. Look up the entry from the id.
	private final SparseArray resourceCache = new SparseArray();

	// The file cache. Look up the entry from the id.
	private final SparseArray fileCache = new SparseArray();

	// The currently bound texture in the GL context.
	private BitmapLoader boundTexture;

	/**
	 * Incremented by each enqueue and decremented when cleanupReleased uploads a TextureLoader or
	 * ThumbnailLoader.
	 */
	private int pendingCount = 0;

	/**
	 * Holds a TextureRef node for every successful upload. refQueue receives the refs whose
	 * loaders were collected.
	 */
	private final NodeList textureList = new NodeList();
	private final ReferenceQueue refQueue = new ReferenceQueue();

	GalleryView renderView;

	public RenderState(GalleryView renderView) {
		this.renderView = renderView;
		// The threads are static and started only once, by the first RenderState built; they keep
		// that instance as their owner.
		if (firstLoader == null) {
			for (int i = 0; i != 4; i++) {
				TextureLoadThread loader = new TextureLoadThread(this);
				if (i == 0) {
					firstLoader = loader;
				}
				if (i == 1) {
					secondLoader = loader;
				}
				loaders[i] = loader;
				loader.start();
			}
		}
	}

	/**
	 * Lazily creates one ResourceTexture per id in the map chosen by type. Id 0 is never added, so
	 * an uncached 0 returns null.
	 */
	private ResourceTexture getEntry(int id, boolean isDrawable) {
		SparseArray cache = isDrawable ? resourceCache : fileCache;
		ResourceTexture entry = (ResourceTexture) cache.get(id);
		if (entry == null && id != 0) {
			entry = new ResourceTexture(id, isDrawable);
			cache.put(id, entry);
		}
		return entry;
	}

	private void uploadTexture(BitmapLoader texture, int[] id) {
		Bitmap m = texture.bitmap;
		GL11 gl = renderView.gl;
		if (m != null) {
			int w = texture.width;
			int h = texture.height;
			// The crop starts at row h with height -h, so glDrawTexfOES draws the w by h image
			// area flipped vertically and ignores the power-of-two padding.
			int[] crop_rect = { 0, h, w, -h };
			gl.glGenTextures(1, id, 0);
			gl.glBindTexture(GL11.GL_TEXTURE_2D, id[0]);
			gl.glTexParameteriv(GL11.GL_TEXTURE_2D,
					GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop_rect, 0);
			gl.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S,
					GL11.GL_CLAMP_TO_EDGE);
			gl.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T,
					GL11.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
					GL11.GL_LINEAR);
			gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER,
					GL11.GL_LINEAR);
			GLUtils.texImage2D(GL11.GL_TEXTURE_2D, 0, m, 0);

			int error = gl.glGetError();
			// The bitmap is recycled whether or not the upload failed; the GL texture now holds
			// the pixels.
			m.recycle();
			// On a GL error the name is deleted and the state goes back to 0, so the next bind
			// tries again.
			if (error != 0) {
				Log.i("RenderManager", "Texture creation fail, glError "
						+ error + "texture" + texture + "textureId" + id[0]);
				gl.glDeleteTextures(1, id, 0);
				texture.textureId = 0;
				texture.bitmap = null;
				texture.state = 0;
			} else {
				texture.bitmap = null;
				texture.textureId = id[0];
				texture.state = 3;

				// The weak ref lets cleanupReleased delete this GL texture once the loader is
				// collected.
				TextureRef ref = new TextureRef(texture, gl, refQueue, id[0]);
				ref.order = texture.order;
				textureList.addLast(ref.node);

				renderView.requestFrame();
			}
		} else {
			// State 4 means no bitmap; bindTexture acts only on states 0 and 3, so it never
			// retries it.
			texture.state = 4;
		}
	}

	/**
	 * Each drained loader returns to state 0, so a later bind will queue it again.
	 */
	private static void drainQueue(ObjectDeque queue) {
		synchronized (queue) {
			while (true) {
				BitmapLoader item = (BitmapLoader) queue.removeFirst();
				if (item == null)
					break;
				item.state = 0;
			}
		}
	}

	public static void clearAll() {
		drainQueue(priorityQueue);
		drainQueue(secondQueue);
		drainQueue(mainQueue);
	}

	/**
	 * Decodes the bitmap and pads it to power-of-two sizes. scaleX and scaleY give the used
	 * fraction: a 300 by 200 image in a 512 by 256 bitmap gets 0.586 and 0.78125. On
	 * OutOfMemoryError the bitmap field is left as it was.
	 */
	final void prepareBitmap(BitmapLoader texture) {
		try {
			texture.state = 2;
			Bitmap m = texture.decodeBitmap(renderView);
			if (m != null) {
				int width = m.getWidth();
				int height = m.getHeight();
				texture.width = width;
				texture.height = height;

				if (!BitUtils.isPowerOfTwo(width)
						|| !BitUtils.isPowerOfTwo(height)) {
					int newW = BitUtils.nextPowerOfTwo(width);
					int newH = BitUtils.nextPowerOfTwo(height);
					Bitmap.Config cfg = m.getConfig();
					if (cfg == null) {
						cfg = Bitmap.Config.RGB_565;
					}
					// Large images use 16-bit pixels: 600 by 500 is 300000 pixels, above 262144,
					// so RGB_565 is used even for an ARGB source.
					if (width * height >= 256 * 1024) {
						cfg = Bitmap.Config.RGB_565;
					}
					Bitmap newBitmap = Bitmap.createBitmap(
							newW, newH, cfg);
					Canvas canvas = new Canvas(newBitmap);
					canvas.drawBitmap(m, 0, 0, null);
					m.recycle();
					texture.scaleX = (float) width / newW;
					texture.scaleY = (float) height / newH;
					m = newBitmap;
				} else {
					texture.scaleX = texture.scaleY = 1f;
				}

			}
			texture.bitmap = m;
		} catch (Exception ex) {
			texture.bitmap = null;
		} catch (OutOfMemoryError ex) {
			Log.i("RenderManager", "Bitmap power of 2 creation fail, outofmemory");
		}

	}

	public static float getOffset() {
		return 0;
	}

	public static void reset() {
	}

	/**
	 * Checks only the three input queues; decoded items still waiting in finishedQueue do not
	 * count.
	 */
	public static boolean isIdle() {
		return priorityQueue.isEmpty() && secondQueue.isEmpty()
				&& mainQueue.isEmpty();
	}

	public final ResourceTexture getResourceTexture(int id) {
		return getEntry(id, true);
	}

	/**
	 * Does not delete any GL names. It only resets live loaders to state 0 and forgets the list,
	 * so each texture is rebuilt on its next bind.
	 */
	public final void releaseUnused() {
		if (!textureList.isEmpty()) {
			ListNode node = textureList.getFirst();
			while (node != null) {
				TextureRef ref = ((TextureRef) node.value);
				BitmapLoader texture = (BitmapLoader) ref.get();
				if (texture != null) {
					texture.state = 0;
				}
				node = node.next;
			}
		}
		textureList.clear();
	}

	/**
	 * Converts a top-left y to GL's bottom-left origin: viewHeight 800, y 100, height 200 draws at
	 * 500.
	 */
	public final void drawTexture(float x, float y, float z, float width,
			float height) {
		((GL11Ext) renderView.gl).glDrawTexfOES(x, renderView.viewHeight - y
				- height, z, width, height);
	}

	/**
	 * Loads on the calling thread for states 0 and 1 whatever the loader type, skipping the
	 * background queues.
	 */
	public final void requestLoad(BitmapLoader texture) {
		if (texture == null)
			return;
		switch (texture.state) {
		case 0:
		case 1:
			int[] in = new int[1];
			texture.state = 2;
			prepareBitmap(texture);
			uploadTexture(texture, in);
			break;
		}
	}

	public final void drawTextureAt(BitmapLoader texture, float x, float y) {
		if (bindTexture(texture)) {
			float w = texture.width;
			float h = texture.height;
			((GL11Ext) renderView.gl).glDrawTexfOES(x, renderView.viewHeight
					- y - h, 0.0F, w, h);
		}
	}

	/**
	 * Loaders reporting isReady go to secondQueue, others to mainQueue. backOff puts the item at
	 * the front so it is decoded next.
	 */
	final void enqueue(BitmapLoader texture, boolean backOff) {
		texture.state = 2;
		ObjectDeque targetQueue;
		if (texture.isReady()) {
			targetQueue = secondQueue;
		} else {
			targetQueue = mainQueue;
		}

		synchronized (targetQueue) {
			if (backOff) {
				targetQueue.addFirst(texture);
			} else {
				targetQueue.addLast(texture);
			}
			// Wakes one loader waiting in TextureLoadThread.run.
			targetQueue.notify();
		}
		pendingCount++;
	}

	/**
	 * Binds t1 on the current unit and t2 on unit 1, then sets unit 1 to interpolate using factor
	 * as the constant alpha. With the default sources, factor 0 shows t1 and factor 1 shows t2.
	 * Unit 1 stays active afterwards, and disableTexture switches back.
	 */
	public final boolean blendTextures(BitmapLoader t1, BitmapLoader t2,
			float factor) {
		boolean rtn = false;
		GL11 gl = renderView.gl;

		boolean b1 = bindTexture(t1);

		gl.glActiveTexture(GL11.GL_TEXTURE1);
		boundTexture = null;
		boolean b2 = bindTexture(t2);
		rtn = b1 & b2;
		if (rtn) {
			gl.glEnable(GL11.GL_TEXTURE_2D);
			gl.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE,
					GL11.GL_COMBINE);
			gl.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_COMBINE_RGB,
					GL11.GL_INTERPOLATE);
			gl.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_COMBINE_ALPHA,
					GL11.GL_INTERPOLATE);

			gl.glTexEnvfv(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_COLOR,
					new float[] { 1f, 1f, 1f, factor }, 0);
			gl.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_SRC2_RGB,
					GL11.GL_CONSTANT);
			gl.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND2_RGB,
					GL11.GL_SRC_ALPHA);
			gl.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_SRC2_ALPHA,
					GL11.GL_CONSTANT);
			gl.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND2_ALPHA,
					GL11.GL_SRC_ALPHA);
		}
		return rtn;
	}

	public final ResourceTexture getFileTexture(int id) {
		return getEntry(id, false);
	}

	/**
	 * Returns true only for an uploaded texture (state 3). State 0 starts a load and returns
	 * false; states 2 and 4 return false without doing anything.
	 */
	public final boolean bindTexture(BitmapLoader texture) {
		if (texture == null)
			return false;
		switch (texture.state) {
		// Not loaded yet: load it now or queue it for the loader threads.
		case 0:
			int[] in = new int[1];
			if (texture instanceof TextureLoader
					|| texture instanceof ThumbnailLoader) {
				enqueue(texture, false);
			} else {
				prepareBitmap(texture);
				uploadTexture(texture, in);
			}
			break;
		case 3:
			renderView.gl.glBindTexture(GL11.GL_TEXTURE_2D, texture.textureId);
			boundTexture = texture;
			return true;
		}
		return false;
	}

	public final void cleanupReleased() {
		GL11 gl = renderView.gl;

		while (true) {
			TextureRef ref = (TextureRef) refQueue.poll();
			// No more released references.
			if (ref == null)
				break;
			mTmpInt[0] = ref.textureId;
			// Only delete textures created with the given gl object.
			// Otherwise the current gl object doesn't know it and deleting it
			// won't have effect.
			if (ref.gl == gl) {
				gl.glDeleteTextures(1, mTmpInt, 0);
			}
			textureList.removeNode(ref.node);
		}
		// Only one finished item is taken per call, so uploads are spread over frames. Each
		// successful upload calls requestFrame, which brings the next frame.
		BitmapLoader target = null;
		synchronized (finishedQueue) {
			target = (BitmapLoader) finishedQueue.removeFirst();
		}
		// A load whose decoding gave no bitmap is still in state 2; the upload leaves it in state 4.
		if (target != null && (target.bitmap != null ? !target.bitmap.isRecycled()
				: target.state == 2)) {

			uploadTexture(target, mTmpInt);
			if (target instanceof TextureLoader
					|| target instanceof ThumbnailLoader) {
				pendingCount--;
			}

		} else if (target != null && target.state == 2) {
			// A bitmap recycled before its upload goes back to state 0 to be decoded again.
			target.bitmap = null;
			target.state = 0;
		}

	}

	/**
	 * Turns texturing off on the unit left active by blendTextures, then makes unit 0 active
	 * again.
	 */
	public final void disableTexture() {
		GL11 gl = renderView.gl;
		gl.glDisable(GL11.GL_TEXTURE_2D);
		gl.glActiveTexture(GL11.GL_TEXTURE0);
		boundTexture = null;
	}

	/**
	 * Clears only the lookup maps; textures already uploaded stay in the GL context.
	 */
	public final void clearCaches() {
		resourceCache.clear();
		fileCache.clear();
	}
}
