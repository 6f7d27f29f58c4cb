package cn.lanbetec.opengl;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: `mvn test -Dtest=GalleryStart -Dgallery.storage=DIR` mounts DIR as external storage,
 * launches the gallery, runs its frames and prints what it holds. Without the property storage
 * stays unmounted and it prints the dialog's message.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryStart {

	@Test
	public void start() {
		// Without the property nothing is mounted, so the launch takes the no-storage path and the
		// dialog branch below prints.
		if (System.getProperty("gallery.storage") != null) {
			GalleryHost.mount();
		}
		GalleryHost host = GalleryHost.launch();
		Gallery gallery = host.gallery;
		// A null controller marks the no-storage start; its message is read through the platform's
		// message id.
		if (gallery.controller == null) {
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			TextView message = (TextView) dialog.findViewById(android.R.id.message);
			System.out.println("dialog: " + message.getText());
			host.close();
			return;
		}
		SceneManager scene = gallery.controller;
		System.out.println("scene type: " + scene.getSceneType());
		for (Object o : DataManager.albums) {
			Album album = (Album) o;
			System.out.println("album: " + album.name + ", " + album.items.size() + " items");
		}
		for (DisplayItem item : scene.drawManager.items) {
			BitmapLoader loader = item.textureLoader;
			System.out.println("visible: " + item.mediaItem.dataPath + ", texture state "
					+ (loader == null ? "none" : loader.state));
		}
		host.close();
	}
}
