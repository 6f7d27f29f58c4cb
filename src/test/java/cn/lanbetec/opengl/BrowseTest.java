/*
 * Drives the gallery through a test host loaded with eleven 400 x 300 photos under two folders. It
 * checks the album scene (type 1) and the grid of one album (type 0), scrolling, paging and
 * pinching in full screen, the back and menu keys, and the ad view's visibility. Screen positions
 * of items come from screenPoint, and full-screen photos are laid out one screen width of 320 plus
 * 50 apart.
 */
package cn.lanbetec.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	private GalleryHost host;
	private SceneManager scene;

	@Before
	public void setUp() throws Exception {
		GalleryHost.mount();
		GalleryHost.photos(400, 300, "DCIM/Camera/c1.jpg", "DCIM/Camera/c2.jpg", "DCIM/Camera/c3.jpg",
				"DCIM/Camera/c4.jpg", "Pictures/p1.jpg", "Pictures/p2.jpg", "Pictures/p3.jpg",
				"Pictures/p4.jpg", "Pictures/p5.jpg", "Pictures/p6.jpg", "Pictures/p7.jpg");
		host = GalleryHost.launch();
		host.settle();
		scene = host.gallery.controller;
	}

	@After
	public void tearDown() {
		host.close();
	}

	private void tapOn(DisplayItem item) {
		float[] p = GalleryHost.screenPoint(item);
		host.tap(p[0], p[1]);
		host.settle();
	}

	private DisplayItem[] openPictures() {
		for (DisplayItem item : scene.drawManager.items) {
			// Taps each item outside the camera album that has position 1 in its album; the grid
			// of the scene that is then active is returned.
			if (item.albumId != DataManager.cameraDirHash && item.positionInAlbum == 1) {
				tapOn(item);
			}
		}
		return ((ImageContainerElement) scene.findActiveScene()).displayItems;
	}

	private void showFullscreen(DisplayItem photo) {
		tapOn(photo);
		assertTrue(host.frames(3000));
		host.settle();
	}

	private boolean key(int code) {
		return host.gallery.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	@Test
	public void browsesAlbumsAndPhotosByTouchAndBack() {
		View ad = ((ViewGroup) host.gallery.galleryView.getParent()).getChildAt(1);
		assertEquals(1, scene.getSceneType());
		DisplayItem[] stacks = scene.drawManager.items;
		assertEquals(6, stacks.length);
		// The camera album's stack comes first, and the ad view shows only in the album scene.
		assertEquals(DataManager.cameraDirHash, stacks[0].albumId);
		assertEquals(View.VISIBLE, ad.getVisibility());

		DisplayItem[] grid = openPictures();
		assertEquals(0, scene.getSceneType());
		assertEquals("Pictures", DataManager.findAlbum(scene.albumId).name);
		assertEquals(7, grid.length);
		assertEquals(View.GONE, ad.getVisibility());

		// A leftward drag scrolls the grid forward; the drag back brings scrolledLength to 0.
		host.swipe(250, 200, 100, 200, 600);
		host.settle();
		assertEquals(188f, scene.scroller.scrolledLength, 0.01f);
		host.swipe(100, 200, 300, 200, 50);
		host.settle();
		assertEquals(0f, scene.scroller.scrolledLength, 0.01f);

		DisplayItem photo = grid[4];
		showFullscreen(photo);
		assertTrue(scene.fullscreenActive);
		assertEquals(4, scene.currentIndex);
		assertTrue(photo.bitmapLoader instanceof ThumbnailLoader);
		assertTrue(photo.selected);

		host.swipe(250, 200, 50, 200, 100);
		host.settle();
		assertEquals(5, scene.currentIndex);
		host.swipe(50, 200, 250, 200, 100);
		host.settle();
		assertEquals(4, scene.currentIndex);
		// Photo 4 sits four pitches along: 4 * (320 + 50) = 1480.
		assertEquals(4 * (320 + 50), scene.scroller.scrolledLength, 0.01f);

		// Spans going from 100 to 105 give a scale factor of 105 / 100 = 1.05.
		host.pinch(160, 235, 100, 105);
		assertEquals(1.05f, photo.aspectScale, 0.001f);
		// Steps that would bring the photo past z 7.1 are refused; it never shrinks below 0.8.
		host.pinch(160, 235, 100, 400);
		assertTrue(photo.aspectScale > 1.05f && photo.aspectScale * photo.fitZoom <= 7.1f);
		host.pinch(160, 235, 300, 30);
		assertEquals(0.8f, photo.aspectScale, 0.001f);

		assertTrue(key(KeyEvent.KEYCODE_BACK));
		assertFalse(scene.fullscreenActive);
		assertEquals(0, scene.getSceneType());
		host.settle();
		// Once back in the grid, the photo's target position has returned to its end position in
		// the grid.
		assertEquals(photo.endPosition.x, photo.targetPosition.x, 0.01f);
		assertEquals(photo.endPosition.z, photo.targetPosition.z, 0.01f);

		// Menu is consumed; back from the grid returns to the album scene and shows the ad again.
		assertTrue(key(KeyEvent.KEYCODE_MENU));
		assertTrue(key(KeyEvent.KEYCODE_BACK));
		assertEquals(1, scene.getSceneType());
		assertEquals(View.VISIBLE, ad.getVisibility());
	}

	@Test
	public void tapOnEmptySpaceOpensNothing() {
		// A tap that hits no item changes nothing, both in the album scene and in the grid.
		host.tap(5, 5);
		assertEquals(1, scene.getSceneType());
		openPictures();
		host.tap(5, 5);
		assertEquals(0, scene.getSceneType());
		assertFalse(scene.fullscreenActive);
	}

	@Test
	public void flingAtEitherEndStaysOnThePhoto() {
		DisplayItem[] grid = openPictures();
		showFullscreen(grid[0]);
		// Dragging right on the first photo finds no previous photo, so the index and
		// scrolledLength stay at 0.
		host.swipe(50, 200, 250, 200, 100);
		host.settle();
		assertEquals(0, scene.currentIndex);
		assertEquals(0f, scene.scroller.scrolledLength, 0.01f);

		// Back leaves full screen, and the long drag scrolls the grid along before the last photo
		// is tapped.
		host.gallery.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.swipe(250, 200, 50, 200, 600);
		host.settle();
		showFullscreen(grid[6]);
		host.swipe(250, 200, 50, 200, 100);
		host.settle();
		assertEquals(6, scene.currentIndex);
		// The last photo stays at 6 * 370 = 2220, and the camera ends at its default view.
		assertEquals(6 * (320 + 50), scene.scroller.scrolledLength, 0.01f);
		assertTrue(scene.camera.isAtDefaultView());
	}
}
