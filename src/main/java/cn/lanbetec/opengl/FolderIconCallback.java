/*
 * A Runnable holding a gallery scene; its run method does nothing.
 */
package cn.lanbetec.opengl;

final class FolderIconCallback implements Runnable {

	final GalleryScene scene;

	FolderIconCallback(GalleryScene galleryState) {
		scene = galleryState;
	}

	public final void run() {

	}
}
