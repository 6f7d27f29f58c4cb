package cn.lanbetec.opengl;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import host.GlStandIn;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL11;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Does the host's part for the start and the tests: external storage, the media provider, the
 * launch of Gallery and the GL callbacks that a device's GL thread would make.
 */
final class GalleryHost {
	/** One folder a run: DataManager keeps the storage path it first sees. */
	static final File STORAGE = new File(System.getProperty("gallery.storage",
			new File(System.getProperty("java.io.tmpdir"), "gallery-test-storage").getPath()));

	final ActivityController<Gallery> controller;
	final Gallery gallery;
	final GL11 gl = GlStandIn.create();

	private GalleryHost(ActivityController<Gallery> controller) {
		this.controller = controller;
		this.gallery = controller.get();
	}

	/** Mounts external storage on STORAGE with the media provider over it. */
	static void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
		Robolectric.setupContentProvider(host.MediaStoreProvider.class, "media");
	}

	/** Empties STORAGE and writes each named file as a w x h image (jpg or png by its name). */
	static void photos(int w, int h, String... paths) throws IOException {
		// STORAGE is shared by every test in a run, so files left by an earlier test would
		// otherwise show up as extra albums.
		deleteUnder(STORAGE);
		for (String path : paths) {
			write(path, w, h);
		}
	}

	static File write(String path, int w, int h) throws IOException {
		File file = new File(STORAGE, path);
		// Nested paths such as DCIM/Camera need their folders made first.
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// Opaque, and coloured from the path's hash, so files with different paths usually differ
		// in content.
		bitmap.eraseColor(0xFF000000 | path.hashCode());
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(path.endsWith(".png") ? Bitmap.CompressFormat.PNG
					: Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	private static void deleteUnder(File dir) {
		// listFiles gives null for a plain file or a missing folder, which ends the recursion.
		// STORAGE itself is kept; only its contents go.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteUnder(f);
				f.delete();
			}
		}
	}

	/** Launches Gallery and makes the surface, as the host does. */
	static GalleryHost launch() {
		// A device's runtime makes its JNI class references at its start. Robolectric's makes them
		// on the first native use, and when that falls on several loader threads at once it can
		// hang or abort the JVM: one file-descriptor decode here makes them on the main thread.
		try {
			File empty = File.createTempFile("gallery", null);
			try (FileInputStream in = new FileInputStream(empty)) {
				BitmapFactory.decodeFileDescriptor(in.getFD());
			} finally {
				empty.delete();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		GalleryHost host = new GalleryHost(Robolectric.buildActivity(Gallery.class).setup());
		// Lets the work the launch posted to the main looper run before the surface is made.
		idle(100);
		// galleryView is null when storage is not mounted, and then there is no surface to make.
		if (host.gallery.galleryView != null) {
			host.gallery.galleryView.onSurfaceCreated(host.gl, null);
			host.gallery.galleryView.onSurfaceChanged(host.gl, ContextHelper.screenWidth,
					ContextHelper.screenHeight);
			host.frames(1000);
		}
		return host;
	}

	/** Opens the named album, as a tap on its stack does, and returns its items. */
	DisplayItem[] open(String album) {
		SceneManager scene = gallery.controller;
		// If no album matches, albumId keeps its old value. If two names match, the last one wins.
		for (Object o : DataManager.albums) {
			if (((Album) o).name.equals(album)) {
				scene.albumId = ((Album) o).id;
			}
		}
		// albumId has to be set before the switch, which reads it.
		scene.switchScene(0);
		settle();
		return ((ImageContainerElement) scene.findActiveScene()).displayItems;
	}

	/** Runs the main looper's clock on by ms. */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Draws frames, 20 ms of the clock apart, for up to ms or until the visible textures are in. */
	boolean frames(long ms) {
		// The wall clock bounds the loop, while idle() moves only the looper's clock. The sleep
		// gives loader threads real time to work.
		long end = System.currentTimeMillis() + ms;
		do {
			gallery.galleryView.onDrawFrame(gl);
			idle(20);
			if (loaded()) {
				// One more frame, so the texture that has just loaded is drawn.
				gallery.galleryView.onDrawFrame(gl);
				return true;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// Catching the exception clears the thread's interrupt flag, and the call reports
				// not loaded.
				return false;
			}
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** The visible items have their texture uploaded: the grid's thumbnails, or the full-screen photo. */
	boolean loaded() {
		SceneManager scene = gallery.controller;
		if (scene.fullscreenActive) {
			DisplayItem item = scene.getFullscreenItem();
			return item.bitmapLoader != null && item.bitmapLoader.isLoaded();
		}
		DisplayItem[] items = scene.drawManager.items;
		// Null until a frame has laid the grid out.
		if (items == null) {
			return false;
		}
		for (DisplayItem item : items) {
			if (item.textureLoader == null || !item.textureLoader.isLoaded()) {
				return false;
			}
		}
		return true;
	}

	/** Plays animations on: frames and 1.5 s of the clock. */
	void settle() {
		// 75 frames × 20 ms = 1500 ms of clock.
		for (int i = 0; i < 75; i++) {
			gallery.galleryView.onDrawFrame(gl);
			idle(20);
		}
	}

	/** A one-finger gesture from (x0, y0) to (x1, y1) in the given time, then the finger lifts. */
	void swipe(float x0, float y0, float x1, float y1, long ms) {
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, x0, y0, 0, 1);
		// Each of the 5 moves advances ms / 5 of clock, so 600 ms gives 120 ms a move. Integer
		// division drops any remainder.
		int steps = 5;
		for (int i = 1; i <= steps; i++) {
			idle(ms / steps);
			touch(down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps,
					y0 + (y1 - y0) * i / steps, 0, 1);
		}
		touch(down, MotionEvent.ACTION_UP, x1, y1, 0, 1);
	}

	/** Two fingers about (x, y) move apart from span0 to span1 pixels, then lift. */
	void pinch(float x, float y, float span0, float span1) {
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, x, y, span0, 1);
		// Pointer index 1 is shifted into the action, so this event says that the second finger
		// went down.
		touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, span0, 2);
		for (int i = 1; i <= 5; i++) {
			idle(20);
			touch(down, MotionEvent.ACTION_MOVE, x, y, span0 + (span1 - span0) * i / 5, 2);
		}
		// The second finger lifts first, while both pointers are still in the event; the last UP
		// carries one.
		touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, span1, 2);
		touch(down, MotionEvent.ACTION_UP, x, y, span1, 1);
	}

	private void touch(long down, int action, float x, float y, float span, int count) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			// Pointer 0 sits at x − span/2 and pointer 1 at x + span/2, so their distance is span.
			// A lone pointer with span 0 sits at x.
			coords[i].x = x + (i == 0 ? -span / 2 : span / 2);
			coords[i].y = y;
			coords[i].pressure = 1;
		}
		// Every event of a gesture shares the down time, so the view treats them as one gesture.
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count,
				properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		gallery.galleryView.onTouchEvent(event);
		event.recycle();
	}

	void tap(float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, x, y, 0, 1);
		idle(50);
		touch(down, MotionEvent.ACTION_UP, x, y, 0, 1);
		// 400 ms after the lift lets work the tap posted run before the next call.
		idle(400);
	}

	/** Screen coordinates, y from the top, of an item laid out in targetPosition. */
	static float[] screenPoint(DisplayItem item) {
		// GL y counts up from the bottom and screen y down from the top: with a height of 800, y
		// 100 becomes 700.
		return new float[] { item.targetPosition.x, ContextHelper.screenHeight - item.targetPosition.y };
	}

	void close() {
		if (gallery.galleryView != null) {
			// Flings and animations end before the view lets its scene go.
			settle();
		}
		// The lifecycle ends in its own order. The idle runs the work that teardown posts.
		controller.pause().stop().destroy();
		idle(100);
	}
}
