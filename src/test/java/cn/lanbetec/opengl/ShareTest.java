/*
 * Checks sharing from the full-screen photo. The options menu's first item opens the gallery's
 * chooser dialog, which lists the activities registered for image sends and starts the chosen one
 * with the photo. setUp writes a jpg and a png, opens Pictures and shows items[1] full screen.
 * tearDown closes the host, so each test starts from a new launch.
 */
package cn.lanbetec.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.gl.gallery.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	private GalleryHost host;
	private DisplayItem photo;

	@Before
	public void setUp() throws Exception {
		GalleryHost.mount();
		GalleryHost.photos(300, 200, "Pictures/a.jpg", "Pictures/b.png");
		host = GalleryHost.launch();
		// items[1] is taken to be b.png: sharesThePhotoWithTheChosenApp depends on this through
		// its image/png type assertion.
		photo = host.open("Pictures")[1];
		host.gallery.controller.showFullscreen(photo);
		host.frames(2000);
	}

	@After
	public void tearDown() {
		host.close();
	}

	private void handler(String name) throws Exception {
		ShadowPackageManager pm = shadowOf(host.gallery.getPackageManager());
		ComponentName component = new ComponentName("org.example." + name, "org.example." + name + ".Send");
		pm.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/*");
		pm.addIntentFilterForActivity(component, filter);
	}

	/**
	 * Opens the chooser as a menu tap would: onCreateOptionsMenu fills a RoboMenu, item 0 must be
	 * titled share, and idling lets the dialog show before its list view is returned.
	 */
	private ListView share() {
		RoboMenu menu = new RoboMenu(host.gallery);
		host.gallery.onCreateOptionsMenu(menu);
		assertEquals("share", menu.getItem(0).getTitle());
		((RoboMenuItem) menu.getItem(0)).click();
		GalleryHost.idle(100);
		assertTrue(host.gallery.chooserDialog.isShowing());
		return (ListView) host.gallery.chooserDialog.findViewById(R.id.keyword_dia_list);
	}

	@Test
	public void sharesThePhotoWithTheChosenApp() throws Exception {
		handler("mail");
		handler("chat");
		ListView list = share();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(240, host.gallery.chooserDialog.getWindow().getAttributes().width);
		assertEquals(313, host.gallery.chooserDialog.getWindow().getAttributes().height);
		View row = list.getAdapter().getView(1, null, list);
		ChooserItem chosen = (ChooserItem) list.getAdapter().getItem(1);
		assertEquals(chosen.label, ((TextView) row.findViewById(R.id.name)).getText().toString());

		// Clicking row 1 must dismiss the dialog and start the chosen app's activity with
		// ACTION_SEND, the png's MIME type and the photo's URI as EXTRA_STREAM.
		list.performItemClick(row, 1, 1);
		GalleryHost.idle(100);
		assertFalse(host.gallery.chooserDialog.isShowing());
		Intent started = shadowOf(host.gallery).getNextStartedActivity();
		assertEquals(chosen.resolveInfo.activityInfo.name, started.getComponent().getClassName());
		assertEquals(Intent.ACTION_SEND, started.getAction());
		assertEquals("image/png", started.getType());
		assertEquals(Uri.parse(photo.mediaItem.uri), started.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void cancelStartsNothing() throws Exception {
		handler("mail");
		share();
		// Cancel must close the dialog without starting any activity.
		host.gallery.chooserDialog.findViewById(R.id.cancel_btn).performClick();
		GalleryHost.idle(100);
		assertFalse(host.gallery.chooserDialog.isShowing());
		assertNull(shadowOf(host.gallery).getNextStartedActivity());
	}

	@Test
	public void withNoAppTheListIsEmpty() {
		assertEquals(0, share().getAdapter().getCount());
	}
}
