/*
 * Tests deleting the shown full-screen photo through the second options menu item, titled delete.
 * The photo's file is removed. The view then steps to the previous photo in the album or, once the
 * album is empty, returns to the album scene with that album gone.
 */
package cn.lanbetec.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest {
	private GalleryHost host;
	private SceneManager scene;

	@Before
	public void setUp() throws Exception {
		GalleryHost.mount();
		GalleryHost.photos(300, 200, "DCIM/Camera/c.jpg", "Pictures/a.jpg", "Pictures/b.jpg",
				"Pictures/c.jpg", "Solo/s.jpg");
		host = GalleryHost.launch();
		scene = host.gallery.controller;
	}

	@After
	public void tearDown() {
		host.close();
	}

	private DisplayItem[] showFullscreen(String album, int index) {
		DisplayItem[] items = host.open(album);
		scene.showFullscreen(items[index]);
		// Lets frames run so the full-screen view is in place before the menu is used.
		host.frames(2000);
		return items;
	}

	private void delete() {
		RoboMenu menu = new RoboMenu(host.gallery);
		host.gallery.onCreateOptionsMenu(menu);
		assertEquals("delete", menu.getItem(1).getTitle());
		((RoboMenuItem) menu.getItem(1)).click();
		host.settle();
	}

	@Test
	public void deletingTheLastPhotoOfAnAlbumShowsTheAlbums() {
		DisplayItem[] items = showFullscreen("Solo", 0);
		delete();
		assertFalse(new File(items[0].mediaItem.dataPath).exists());
		assertFalse(scene.fullscreenActive);
		assertEquals(1, scene.getSceneType());
		// Three folders less the emptied Solo leaves two albums, and none of them is named Solo.
		assertEquals(2, DataManager.albums.size());
		for (Object o : DataManager.albums) {
			assertFalse(((Album) o).name.equals("Solo"));
		}
	}

	@Test
	public void deletingAPhotoStepsBackToThePreviousOne() {
		DisplayItem[] items = showFullscreen("Pictures", 2);
		delete();
		assertFalse(new File(items[2].mediaItem.dataPath).exists());
		assertTrue(scene.fullscreenActive);
		// Deleting index 2 of three photos leaves two and shows index 1, one pitch (the screen
		// width plus 50) along the strip.
		assertEquals(1, scene.currentIndex);
		DisplayItem[] left = ((ImageContainerElement) scene.findActiveScene()).displayItems;
		assertEquals(2, left.length);
		assertEquals(items[1].mediaItem.id, scene.getFullscreenItem().mediaItem.id);
		assertEquals(ContextHelper.screenWidth + 50, scene.scroller.scrolledLength, 0f);

		// At index 0 there is no previous photo, so the index stays 0 and one photo is left.
		scene.currentIndex = 0;
		delete();
		assertEquals(0, scene.currentIndex);
		assertEquals(1, ((ImageContainerElement) scene.findActiveScene()).displayItems.length);
	}
}
