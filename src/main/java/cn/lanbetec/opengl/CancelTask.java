/*
 * Runnable that cancels the target helper's toast when run, if one is set.
 */
package cn.lanbetec.opengl;

final class CancelTask implements Runnable {
	
	final ContextHelper target;
	
	CancelTask (ContextHelper context){
		target = context;
	}

	@Override
	public final void run() {
		if (target.toast != null) {
			target.toast.cancel();
		}
	}
}
