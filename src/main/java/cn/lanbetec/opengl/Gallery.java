/*
 * Activity that builds the gallery only when camera storage is writable. In that case it creates a
 * ContextHelper, then a GalleryView, DataManager and SceneManager that are wired to each other,
 * puts an ad banner over the view, and starts a storage poll driven by handler messages 0 and 1.
 * If storage is not writable and external storage is not mounted, it only shows an exit dialog.
 * Any field left null by onCreate is skipped by the pause, resume, key and destroy paths, each of
 * which forwards to the view, data manager and helper.
 */
package cn.lanbetec.opengl;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.com.dralafen.KeywordAdapter;
import cn.com.dralafen.ToyDialog;
import cn.com.telnedex.ApplicationMain;
import cn.gl.gallery.R;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class Gallery extends Activity implements OnIndexChangedListener {

	public ToyDialog chooserDialog;
	private AdView adView;

	private ContextHelper contextHelper = null;
	public DataManager dataManager;
	boolean sdcardReady = false;
	/**
	 * Receives the what=0 and what=1 messages sent by restartCheck and checkStorage. onNewIntent
	 * and onDestroy clear both kinds.
	 */
	final Handler handler = new GalleryHandler(this);

	// Polls the storage state up to 25 times, 200 ms apart, before going on
	static void checkStorage(Gallery gallery) {
		gallery.retryCount++;
		gallery.sdcardReady = CameraStorage.isCameraStorageWritable();
		// retryCount is incremented before this test. Starting from 0, calls 1 to 24 re-send
		// message 0 while storage is unwritable, and call 25 sends message 1 anyway. Message 1
		// also goes out at once as soon as storage is writable.
		if (!gallery.sdcardReady && gallery.retryCount < 25) {
			gallery.handler.sendEmptyMessageDelayed(0, 200L);
		} else {
			gallery.handler.sendEmptyMessage(1);
		}
	}

	static void launchResolvedActivity(Gallery gallery, Intent intent, ResolveInfo info) {
		// Copies the intent so the caller's intent gets no explicit component. Posting through
		// ContextHelper.getInstance(this) needs a helper registered for this activity, which
		// happens only on the writable-storage path of onCreate.
		Intent launchIntent = new Intent(intent);
		ActivityInfo activityInfo = info.activityInfo;
		launchIntent.setComponent(new ComponentName(
				activityInfo.applicationInfo.packageName, activityInfo.name));
		ContextHelper.getInstance(gallery).getHandler()
				.post(new StartActivityRunnable(gallery, launchIntent));
	}

	static void refreshData(Gallery gallery) {
		gallery.dataManager.reloadAlbums();
	}

	/**
	 * Resets the counter so checkStorage gets a full 25 attempts. It then sends what=0 at once,
	 * the same message checkStorage re-sends to poll again.
	 */
	private void restartCheck() {
		retryCount = 0;

		Message message = new Message();
		message.what = 0;
		handler.sendMessage(message);
	}

	private PowerManager.WakeLock wakeLock;

	private ApplicationMain application;

	int retryCount;

	GalleryView galleryView;
	public SceneManager controller;

	private String passcode = "1234";

	@Override
	public final void onIndexChanged(int index) {
		// adView exists only after the writable-storage setup, where this activity is added as a
		// scene listener.
		if (index == 1) {
			adView.setVisibility(View.VISIBLE);
		} else {
			adView.setVisibility(View.GONE);
		}
	}

	public final void showAppChooser(Intent intent) {
		PackageManager pm = getPackageManager();

		// Flags 0 returns every activity that matches the intent. Each one becomes a ChooserItem
		// with its label and icon loaded from the PackageManager, and an empty result still shows
		// an empty dialog.
		List<ResolveInfo> localList = pm.queryIntentActivities(intent, 0);
		int size = localList.size();
		List<ChooserItem> list = new ArrayList<ChooserItem>();

		for (int i = 0; i < size; i++) {
			ResolveInfo app = localList.get(i);
			String label = app.loadLabel(pm).toString();
			Drawable icon = app.loadIcon(pm);
			ChooserItem item = new ChooserItem(this);
			item.resolveInfo = app;
			item.label = label;
			item.icon = icon;

			list.add(item);
		}

		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();
		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.keyword_dialog, null);
		ListView listView = (ListView) dialogView
				.findViewById(R.id.keyword_dia_list);

		ApplicationMain application = (ApplicationMain) getApplication();
		ListAdapter adapter = new KeywordAdapter(this, list, listView,
				application);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AlbumItemClickListener(this, intent));

		// The dialog size is 3/4 of the display width and 2/3 of its height. Margins are fractions
		// of that size, with 381 as the width denominator and 568 as the height denominator. For
		// example, a 1080x1920 display gives an 810x1280 dialog, a list left margin of 810*15/381
		// = 31 px and a top margin of 1280*101/568 = 227 px.
		int dialogWidth = width * 3 / 4;
		int dialogHeight = height * 2 / 3;

		RelativeLayout.LayoutParams lpListView = (RelativeLayout.LayoutParams) listView
				.getLayoutParams();
		lpListView.leftMargin = (int) (dialogWidth * 15f / 381);
		lpListView.rightMargin = (int) (dialogWidth * 22f / 381);
		lpListView.topMargin = (int) (dialogHeight * 101f / 568);
		lpListView.bottomMargin = (int) (dialogHeight * 11f / 568);

		Button mCancel = (Button) dialogView.findViewById(R.id.cancel_btn);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCancel
				.getLayoutParams();
		// The left margin, width and right margin add up to 380/381 of the dialog width, so the
		// cancel button fills the right-hand strip.
		params.leftMargin = (int) (dialogWidth * 343f / 381);
		params.rightMargin = (int) (dialogWidth * 3f / 381);
		params.topMargin = (int) (dialogHeight * 19f / 568);
		params.width = (int) (dialogWidth * 34f / 381);
		params.height = (int) (dialogHeight * 35f / 568);

		mCancel.setOnClickListener(new DismissClickListener(this));
		// Kept in a field so onDestroy can dismiss it if it is still showing.
		chooserDialog = new ToyDialog(this, dialogWidth, dialogHeight, dialogView);
		chooserDialog.show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (galleryView != null) {
			galleryView.onConfigurationChanged(newConfig);
		}
		Log.i("Gallery", "onConfigurationChanged");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// reqGlEsVersion packs the major version in its upper 16 bits, so 0x20000 >>> 16 logs 2.
		int ver = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
				.getDeviceConfigurationInfo().reqGlEsVersion;
		Log.e("Gallery", "activity.getGLVersion()" + (ver >>> 16));

		// If storage is unwritable but mounted, the code only logs. No view, data manager or
		// helper is built, and the activity stays with no content.
		if (!CameraStorage.isCameraStorageWritable()) {
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				Log.e("Gallery", "SD卡可用");
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				AlertDialog dialog = builder
						.setOnCancelListener(new GalleryCancelListener(this))
						.setMessage("no sdcard.")
						.setPositiveButton("ok",
								new ExitDialogClickListener(this)).create();

				dialog.show();
			}
		} else {
			// Created first so that ContextHelper.getInstance(this) finds this activity later, for
			// example in launchResolvedActivity.
			contextHelper = new ContextHelper(this);
			application = (ApplicationMain) getApplication();

			galleryView = new GalleryView(this);

			dataManager = new DataManager(this, application);
			controller = new SceneManager(galleryView, dataManager, this);

			// The view and the scene controller each hold a reference to the other.
			galleryView.setScene(controller);
			controller.setView(galleryView);

			dataManager.stopMonitor();

			controller.setDataManager(dataManager);
			controller.addSceneListener(this);

			adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");

			RelativeLayout layout = new RelativeLayout(this);
			layout.addView(galleryView);
			// Added after galleryView, so the RelativeLayout draws the banner on top of the
			// gallery.
			layout.addView(adView);
			adView.loadAd(new AdRequest());

			setContentView(layout);

			// Starts the storage poll only after the whole view tree is set as content.
			restartCheck();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem shareItem = menu.add("share");
		shareItem.setOnMenuItemClickListener(new ShareMenuListener(this));

		MenuItem delItem = menu.add("delete");
		delItem.setOnMenuItemClickListener(new DeleteMenuItemListener(this));
		return true;

	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		if (chooserDialog != null && chooserDialog.isShowing()) {
			chooserDialog.dismiss();
		}

		if (contextHelper != null) {
			contextHelper.release();
		}
		// Drops pending poll messages so none are handled after the activity is gone.
		handler.removeMessages(0);
		handler.removeMessages(1);

		super.onDestroy();
		Log.i("Gallery", "onDestroy");
		if (dataManager != null) {
			dataManager.clearCache();

		}

		if (galleryView != null) {
			galleryView.release();
			galleryView = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// The gallery view gets the key first. Only when it returns false, or no view exists, does
		// the default Activity handling run.
		return ((galleryView != null ? galleryView.onKeyDown(keyCode, keyEvent)
				: false) || super.onKeyDown(keyCode, keyEvent));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Stores the new intent so later getIntent calls return it. Pending messages are cleared
		// before restarting, so only one poll cycle is queued.
		setIntent(intent);
		handler.removeMessages(0);
		handler.removeMessages(1);
		restartCheck();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Each collaborator is null-checked because onCreate builds none of them when storage is
		// unwritable.
		if (galleryView != null) {
			galleryView.onPause();
		}
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
			wakeLock = null;
		}

		if (dataManager != null) {
			dataManager.pauseLoading();

		}
		if (contextHelper != null) {
			contextHelper.pause();
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (galleryView != null) {
			galleryView.onResume();
		}

		if (dataManager != null) {
			dataManager.resumeLoading();
		}

		// resume is called only when the helper is currently paused.
		if (contextHelper != null && contextHelper.isPaused()) {
			contextHelper.resume();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
