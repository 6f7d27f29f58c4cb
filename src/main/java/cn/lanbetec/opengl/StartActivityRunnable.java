/*
 * Launches the stored intent through the gallery activity when run, so the launch can be queued as
 * a Runnable.
 */
package cn.lanbetec.opengl;

import android.content.Intent;

final class StartActivityRunnable implements Runnable {
	final Gallery gallery;
	private final Intent intent;

	StartActivityRunnable(Gallery gallery,
			Intent intent) {
		this.gallery = gallery;
		this.intent = intent;
	}

	public final void run() {
		gallery.startActivity(intent);
	}
}
