/*
 * Drives the Gallery activity through its life under Robolectric with GalleryHost: a launch with
 * no mounted storage, the storage poll that onNewIntent starts, and pause, resume and destroy with
 * a chooser dialog and a full-screen photo up. A last test exercises NodeList directly, with no
 * activity. Each test that launches closes its host before it ends.
 */
package cn.lanbetec.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.ads.AdView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

	/**
	 * Checks what a launch without storage leaves: no scene controller, no GL view, no
	 * ContextHelper instance, and a showing dialog whose message is "no sdcard.". It returns that
	 * dialog so the caller can dismiss it.
	 */
	private static AlertDialog noSdcardDialog(GalleryHost host) {
		assertNull(host.gallery.controller);
		assertNull(host.gallery.galleryView);
		assertNull(ContextHelper.getInstance(host.gallery));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("no sdcard.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		return dialog;
	}

	@Test
	public void withoutStorageTheDialogEndsTheActivity() {
		GalleryHost host = GalleryHost.launch();
		// The positive button and a cancel must each finish the activity. Each path gets its own
		// launch, because after the first path the activity is already finishing.
		noSdcardDialog(host).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GalleryHost.idle(100);
		assertTrue(host.gallery.isFinishing());
		host.close();

		host = GalleryHost.launch();
		noSdcardDialog(host).cancel();
		GalleryHost.idle(100);
		assertTrue(host.gallery.isFinishing());
		host.close();
	}

	@Test
	public void theStoragePollReloadsTheAlbums() throws Exception {
		GalleryHost.mount();
		GalleryHost.photos(100, 100, "Pictures/a.jpg");
		GalleryHost host = GalleryHost.launch();
		// After the single poll at launch, with one folder written, two albums are listed.
		assertEquals(1, host.gallery.retryCount);
		assertEquals(2, DataManager.albums.size());

		GalleryHost.write("Other/b.jpg", 100, 100);
		// The new folder is written while storage reads as removed, so the poll keeps retrying and
		// the album count stays at 2. Once storage is mounted again, a third album appears within
		// 200 ms of clock.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		host.gallery.onNewIntent(new Intent());
		GalleryHost.idle(1000);
		assertEquals(6, host.gallery.retryCount);
		assertEquals(2, DataManager.albums.size());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		GalleryHost.idle(200);
		assertEquals(3, DataManager.albums.size());

		// Storage that never comes back is given up after 25 tries, and the albums reload all the same.
		GalleryHost.write("Third/c.jpg", 100, 100);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		host.gallery.onNewIntent(new Intent());
		// Ten seconds of clock lets the retry count reach its cap of 25, and the fourth album, for
		// Third, shows that the reload still runs.
		GalleryHost.idle(10000);
		assertEquals(25, host.gallery.retryCount);
		assertEquals(4, DataManager.albums.size());
		host.close();
	}

	@Test
	public void pauseResumeAndDestroyReleaseTheGallery() throws Exception {
		// Collects exceptions thrown on any thread, such as loader or watchdog threads after
		// destroy. The old handler is put back before the assertion, so a failure does not leave
		// this catcher in place.
		List<Throwable> died = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died.add(e));
		GalleryHost.mount();
		GalleryHost.photos(100, 100, "Pictures/a.jpg");
		GalleryHost host = GalleryHost.launch();
		// The ad banner is taken as the second child of the GL view's parent. It holds a request
		// while shown and none after close, which shows that destroy reaches the AdView stub.
		AdView ad = (AdView) ((ViewGroup) host.gallery.galleryView.getParent()).getChildAt(1);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertNotNull(ad.getRequest());
		// An open chooser and a full-screen photo are set up, so close is tested with both of them
		// live.
		host.gallery.showAppChooser(new Intent(Intent.ACTION_SEND));
		ContextHelper helper = ContextHelper.getInstance(host.gallery);

		host.controller.pause();
		assertTrue(helper.isPaused());
		host.controller.resume();
		assertFalse(helper.isPaused());
		host.frames(500);
		host.gallery.controller.showFullscreen(host.open("Pictures")[0]);

		host.close();
		assertFalse(host.gallery.chooserDialog.isShowing());
		assertNull(ContextHelper.getInstance(host.gallery));
		assertNull(host.gallery.galleryView);
		assertNull(ad.getRequest());
		// The texture watchdog outlives the activity, and looks twice a second.
		Thread.sleep(1100);
		Thread.setDefaultUncaughtExceptionHandler(handler);
		assertEquals("[]", died.toString());
	}

	@Test
	public void aClearedTextureListKeepsNoLinks() {
		// A new GL context clears the texture list; its old nodes may be added or removed later.
		NodeList list = new NodeList();
		ListNode a = new ListNode("a");
		ListNode b = new ListNode("b");
		ListNode c = new ListNode("c");
		list.addLast(a);
		list.addLast(b);
		list.clear();
		list.addLast(b);
		// Removing b after it was added back must leave the list empty. Removing the stale a,
		// which was linked to b before clear, must not unlink c.
		list.removeNode(b);
		assertTrue(list.isEmpty());
		assertNull(list.getFirst());
		list.addLast(c);
		list.removeNode(a);
		assertSame(c, list.getFirst());
		assertFalse(list.isEmpty());
	}
}
