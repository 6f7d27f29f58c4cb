/*
 * Drives the gallery grid scene for the SceneManager: it borrows the manager's top and bottom
 * bars, owns one ImageContainerElement of type 0 registered with the manager, and lays out the
 * bars and grid against the current view size. On enter it resets scrolling and reloads and
 * animates the items; on a surface change it lays out again and stops any fling. In toolbar mode 1
 * both paths load the current album and set the folder icon from its thumbnail.
 */
package cn.lanbetec.opengl;

import android.util.FloatMath;
import android.util.Log;

import cn.gl.gallery.R;

import javax.microedition.khronos.opengles.GL11;

public final class GalleryScene implements GlLayer {

	public ImageContainerElement galleryLayer;
	private BottomBar toolbar;
	private SceneManager galleryState;
	private ScrollLayer scrollLayer;

	public GalleryScene(SceneManager galleryState) {
		this.galleryState = galleryState;
		Log.d("GalleryScene", "enter GalleryScene");
		if (scrollLayer == null) {
			scrollLayer = galleryState.topBar;
		}

		if (toolbar == null) {
			toolbar = galleryState.bottomBar;
		}

		if (galleryLayer == null) {
			galleryLayer = new ImageContainerElement(0,
					galleryState);
		}

		galleryState.addScene(galleryLayer);
	}

	/**
	 * Example: width 480 and density 1.5 outside fullscreen put the toolbar at x 480 - 180 = 300,
	 * y ceil(58.5) = 59.
	 */
	private void layoutViews() {

		float density = ContextHelper.density;
		float x = galleryState.glContext.viewWidth
				- (galleryState.fullscreenActive ? 32.0f * density
						: 120.0f * density);
		float y = FloatMath.ceil(39.0f * density);
		toolbar.setPosition(x, y);
		toolbar.layout();

		scrollLayer.setSize(galleryState.glContext.viewWidth,
				galleryState.glContext.viewHeight);

		galleryLayer.setScrollOffset(galleryState.glContext.viewWidth,
				galleryState.glContext.viewHeight);
	}

	@Override
	public final void init() {
		ImageContainerElement.noop();
	}

	@Override
	public final void draw(GalleryView view, GL11 gl) {
		// Type 0 matches the container built in the constructor.
		galleryState.updateScenesOfType(0, view, gl);
		toolbar.update();
	}

	@Override
	public final void enter() {
		Log.d("GalleryScene", "ENTER gallery scene");
		layoutViews();
		galleryState.scroller.resetScrollPosition();
		galleryLayer.loadItems();
		galleryLayer.animateItems();
		// In mode 1, findAlbum returning null would throw here.
		if (toolbar.getMode() == 1) {
			Album album = DataManager.findAlbum(galleryState.albumId);
			album.load();
			Runnable refreshCallback = new FolderIconCallback(this);
			toolbar.setFolderIcon(R.drawable.icon_folder_small, album.thumbnail,
					refreshCallback);
		}
	}

	@Override
	public final void onSurfaceChanged() {
		Log.d("GalleryScene", "onSurfaceChanged gallery scene");
		layoutViews();
		galleryState.scroller.abortFling();
		// In fullscreen the items keep their places instead of animating.
		if (!galleryState.fullscreenActive) {
			galleryLayer.animateItems();
		}
		if (toolbar.getMode() == 1) {
			Album album = DataManager.findAlbum(galleryState.albumId);
			album.load();
			Runnable refreshCallback = new FolderRefreshCallback(this);
			toolbar.setFolderIcon(R.drawable.icon_folder_small, album.thumbnail,
					refreshCallback);
		}
	}

	@Override
	public final void release() {
		layoutViews();
		// Shifts the toolbar by -4 density units after the layout.
		toolbar.setOffset(-4.0f * ContextHelper.density);
	}

	@Override
	public final void exit() {
		Log.e("GalleryScene", "exitScene");
		toolbar.reset();
	}

}
