/*
 * A Runnable holding a gallery scene; its run method does nothing.
 */
package cn.lanbetec.opengl;

final class FolderRefreshCallback implements Runnable {

	final GalleryScene scene;

	FolderRefreshCallback(GalleryScene galleryState) {
		scene = galleryState;
	}

	public final void run() {

	}
}
