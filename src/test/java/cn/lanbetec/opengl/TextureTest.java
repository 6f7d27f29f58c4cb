/*
 * Runs the gallery's texture loading against GlStandIn: grid and full-screen loads, the release of
 * far-off textures on scroll, the failed-decode state and its retry, and power-of-two padding in
 * RenderState.prepareBitmap. setUp only mounts storage. Each test writes its own files, launches,
 * and must assign host, because tearDown closes it.
 */
package cn.lanbetec.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import host.GlStandIn;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextureTest {
	private GalleryHost host;

	@Before
	public void setUp() {
		GalleryHost.mount();
	}

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * Writes plain text bytes under STORAGE, so any decode of the file fails.
	 */
	private static void garbage(String path) throws Exception {
		File file = new File(GalleryHost.STORAGE, path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("not an image".getBytes());
		}
	}

	/**
	 * -1 stands for "no texture loader", so a released texture can be told apart from every loader
	 * state.
	 */
	private static int state(DisplayItem item) {
		return item.textureLoader == null ? -1 : item.textureLoader.state;
	}

	@Test
	public void texturesLoadAndEveryDrawPathRuns() throws Exception {
		GalleryHost.photos(300, 200, "DCIM/Camera/a.jpg", "Pictures/b.jpg", "Pictures/c.png");
		garbage("Movies/v.mp4");
		host = GalleryHost.launch();
		SceneManager scene = host.gallery.controller;
		host.frames(1000);
		for (DisplayItem item : scene.drawManager.items) {
			// Each visible item reaches state 3 exactly when its media type is not 1.
			assertEquals(item.mediaItem.getMediaType() == 1, state(item) != 3);
		}
		// Stacks draw in frames, videos under their overlay, and the bar draws its home button.
		assertTrue(scene.textureCache.stackFrame.isLoaded());
		assertTrue(scene.textureCache.videoOverlay.isLoaded());
		assertTrue(GlStandIn.calls(host.gl, "glDrawTexfOES") > 0);

		DisplayItem[] grid = host.open("Pictures");
		assertTrue(host.frames(3000));
		assertEquals(3, grid[0].textureLoader.state);
		assertEquals(128, grid[0].textureLoader.width);

		// The full-screen photo loads through bitmapLoader, not textureLoader. Its width matches
		// the 300 px source, and spinner sprite 0 takes the 300 x 200 size.
		scene.showFullscreen(grid[1]);
		assertTrue(host.frames(3000));
		BitmapLoader photo = grid[1].bitmapLoader;
		assertEquals(300, photo.width);
		assertEquals(300f, ImageContainerDrawables.spinnerSprites[0].getWidth(), 0f);
		assertEquals(200f, ImageContainerDrawables.spinnerSprites[0].getHeight(), 0f);
	}

	@Test
	public void photosPastTheSeventhLoadWhenScrolledTo() throws Exception {
		String[] paths = new String[21];
		for (int i = 0; i < paths.length; i++) {
			paths[i] = "Pictures/p" + (char) ('a' + i) + ".jpg";
		}
		GalleryHost.photos(200, 200, paths);
		host = GalleryHost.launch();
		DisplayItem[] grid = host.open("Pictures");
		SceneManager scene = host.gallery.controller;
		// Three leftward swipes of 300 px, each lasting 600 ms, scroll the grid of 21 photos (pa
		// to pu) until the first photo is out of view.
		for (int i = 0; i < 3; i++) {
			host.swipe(300, 200, 0, 200, 600);
		}
		assertTrue(host.frames(5000));
		// Every visible photo is more than six places from the first, whose texture is let go.
		assertTrue(scene.drawManager.items[0].indexInAlbum > 6);
		assertNull(grid[0].textureLoader);
	}

	@Test
	public void undecodableFileEndsInState4AndIsTriedAgain() throws Exception {
		GalleryHost.photos(200, 200, "Pictures/good.jpg");
		garbage("Pictures/zbad.jpg");
		host = GalleryHost.launch();
		DisplayItem[] items = host.open("Pictures");
		// The test takes items[1] as the undecodable file; its name, zbad, comes after good.
		DisplayItem bad = items[1];
		// Both limits are wall-clock time, because loading runs on real threads while frames only
		// advance the looper clock.
		long end = System.currentTimeMillis() + 3000;
		// The good photo is uploaded first: the watchdog stops at the first item not loaded.
		while ((state(items[0]) != 3 || state(bad) != 4) && System.currentTimeMillis() < end) {
			host.frames(20);
		}
		assertEquals(4, state(bad));
		// The watchdog looks every 500 ms.
		end = System.currentTimeMillis() + 2000;
		// The loop sleeps instead of idling because the retry comes from the watchdog thread,
		// which runs on real time. State 0 shows that the item was set to be loaded again.
		while (state(bad) == 4 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(0, state(bad));
	}

	@Test
	public void prepareBitmapPadsToPowersOfTwo() throws Exception {
		GalleryHost.photos(300, 200, "Pictures/small.jpg");
		GalleryHost.write("Pictures/large.jpg", 600, 500);
		host = GalleryHost.launch();
		DisplayItem[] items = host.open("Pictures");
		RenderState renderState = host.gallery.galleryView.textureManager;

		// The order of the two items is not assumed; each loader is picked by its file name.
		boolean largeFirst = items[0].mediaItem.dataPath.endsWith("large.jpg");
		BitmapLoader large = items[largeFirst ? 0 : 1].getBitmapLoader(host.gallery);
		BitmapLoader small = items[largeFirst ? 1 : 0].getBitmapLoader(host.gallery);
		// 300 x 200 pads to 512 x 256, the next power of two on each side. The scale keeps the
		// used part: 300/512 ≈ 0.586 and 200/256 = 0.78125. At 131,072 pixels the copy keeps
		// alpha.
		renderState.prepareBitmap(small);
		assertEquals(512, small.bitmap.getWidth());
		assertEquals(256, small.bitmap.getHeight());
		assertEquals(300f / 512, small.scaleX, 1e-6f);
		assertEquals(200f / 256, small.scaleY, 1e-6f);
		assertEquals(Bitmap.Config.ARGB_8888, small.bitmap.getConfig());

		// From 256 K pixels on, the padded copy drops alpha to halve its size.
		renderState.prepareBitmap(large);
		// 600 x 500 pads to 1024 x 512, which is 524,288 pixels, past 256 K (262,144), so the copy
		// is RGB_565.
		assertEquals(1024, large.bitmap.getWidth());
		assertEquals(512, large.bitmap.getHeight());
		assertEquals(Bitmap.Config.RGB_565, large.bitmap.getConfig());
	}
}
