package cn.lanbetec.opengl;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Activity base class whose create, start, stop and destroy callbacks each call super and then
 * walk a private listener list, advancing the iterator without calling anything on the elements.
 */
public class MonitoredActivity extends Activity {

	/**
	 * A raw, private list with no accessor in this class, so subclasses cannot add to it directly.
	 */
	private final ArrayList listeners = new ArrayList();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Iterator iterator = listeners.iterator();

		while (iterator.hasNext()) {
			iterator.next();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Iterator iterator = listeners.iterator();

		while (iterator.hasNext()) {
			iterator.next();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Iterator iterator = listeners.iterator();

		while (iterator.hasNext()) {
			iterator.next();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Iterator iterator = listeners.iterator();

		while (iterator.hasNext()) {
			iterator.next();
		}
	}
}
