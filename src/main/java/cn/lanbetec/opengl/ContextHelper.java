/*
 * Keeps one helper per Context in a static map: the constructor registers it, getInstance looks it
 * up, and release removes it. The first construction also fills the shared static density, dpi and
 * memory budget, and every construction refreshes the static screen size. Each helper holds a
 * Handler on the main looper, so work can be posted to the UI thread, and a paused flag that only
 * pause and resume change.
 */
package cn.lanbetec.opengl;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.util.HashMap;
import java.util.TimeZone;

public final class ContextHelper {
	private static final HashMap instances = new HashMap();

	public static int screenWidth, screenHeight;
	public static final TimeZone defaultTimeZone = TimeZone.getDefault();
	public static float density = 0.0F;
	public static int densityDpi = 0;
	public static int memoryBudget = 0;
	private boolean paused = false;
	private final Context context;
	private final Handler handler;
	Toast toast;

	public ContextHelper(Context context) {
		instances.put(context, this);
		this.context = context;
		// A density of 0 means the metrics are not yet set. The cast means the first helper must
		// be built from an Activity, or a ClassCastException is thrown.
		if (density == 0.0F) {
			DisplayMetrics localDisplayMetrics = new DisplayMetrics();
			((Activity) this.context).getWindowManager().getDefaultDisplay()
					.getMetrics(localDisplayMetrics);
			density = localDisplayMetrics.density;
			densityDpi = localDisplayMetrics.densityDpi;
		}
		// Takes the maximum heap in whole megabytes and divides it by nine, for example 256 MB
		// gives 28. It is computed once, while the value is still 0.
		if (memoryBudget == 0)
			memoryBudget = (int) (Runtime.getRuntime().maxMemory() / 1048576L) / 9;
		handler = new Handler(Looper.getMainLooper());

		 DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
		 screenWidth=displayMetrics.widthPixels;
		 screenHeight=displayMetrics.heightPixels;

	}

	public static ContextHelper getInstance(Context context) {
		return (ContextHelper) instances.get(context);
	}

	public final void release() {
		// CancelTask is posted to the main looper, so it runs later on the UI thread, after the
		// map entry has already been removed.
		handler.post(new CancelTask(this));
		instances.remove(context);
	}

	public final Handler getHandler() {
		while (handler == null)
			;
		return handler;
	}

	public final boolean isPaused() {
		return paused;
	}

	public final void resume() {
		paused = false;
	}

	public final void pause() {
		paused = true;
	}
}
