/*
 * Deletes the media item shown at the scene manager's current index, reloads the shared albums and
 * repairs the view. Deleting the only item leaves fullscreen and switches to scene 1; otherwise
 * the container reloads, the index steps back by one unless it is 0, and in fullscreen the items
 * are laid out around it and the scroll position is reset.
 */
package cn.lanbetec.opengl;

import android.util.Log;
import android.view.MenuItem;

final class DeleteMenuItemListener implements
		MenuItem.OnMenuItemClickListener {
	final Gallery gallery;

	DeleteMenuItemListener(Gallery gallery) {
		this.gallery = gallery;
	}

	public final boolean onMenuItemClick(MenuItem item) {
		// delete
		SceneManager sceneManager = gallery.galleryView.scene;
		ImageContainerElement imageContainerElement = (ImageContainerElement) sceneManager
				.findActiveScene();
		DisplayItem[] displayItems = imageContainerElement.displayItems;
		DisplayItem displayItem = null;
		// The loop yields displayItems[currentIndex]; an index outside the array leaves
		// displayItem null.
		for (int i = 0; i < displayItems.length; i++) {
			if (sceneManager.currentIndex == i) {
				displayItem = displayItems[i];
				break;
			}
		}
		MediaItem mediaItem = displayItem.mediaItem;

		// Albums reload whatever deleteMedia returns.
		DataManager.deleteMedia(mediaItem, sceneManager.context);
		sceneManager.dataManager.reloadAlbums();
		if ((sceneManager.currentIndex == 0 && displayItems.length == 1)) {
			sceneManager.fullscreenActive = false;
			sceneManager.camera.setFullscreen(false);
			sceneManager.switchScene(1);
		} else {
			imageContainerElement.loadItems();
			sceneManager.currentIndex = (sceneManager.currentIndex - 1 < 0 ? sceneManager.currentIndex
					: sceneManager.currentIndex - 1);
			if (sceneManager.fullscreenActive) {
				sceneManager.surfaceReady = true;
				sceneManager.camera.setFullscreen(true);
				imageContainerElement = (ImageContainerElement) sceneManager
						.findActiveScene();
				imageContainerElement
						.layoutItems(sceneManager.currentIndex);
				// Example for the scroll length set below: screen width 480 at index 2 gives 960 +
				// 2 * 50 = 1060.
				sceneManager.scroller.refreshItems();
				sceneManager.glContext.requestRender();
				// one screen width per item plus a gap of 50 for every item before the current one
				sceneManager.scroller.scrolledLength = ContextHelper
						.getInstance(sceneManager.context).screenWidth
						* sceneManager.currentIndex
						+ (sceneManager.currentIndex == 0 ? 0
								: sceneManager.currentIndex
										* 50);
				Log.e("SceneManager", "mScroller.mScrolledLength:" + sceneManager.scroller.scrolledLength);
			}
		}
		return false;
	}
}
