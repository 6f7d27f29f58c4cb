/*
 * Handler bound to the looper of the thread that builds it; it replays deferred frame requests and
 * then resets the view's frameRequested counter.
 */
package cn.lanbetec.opengl;

import android.os.Handler;
import android.os.Message;

final class RenderHandler extends Handler {

	final GalleryView view;
	static final int MSG_REQUEST_FRAME = 0;
	
	
	RenderHandler (GalleryView view){
		super ();
		this.view = view;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_REQUEST_FRAME: {
			view.requestFrame();
			view.frameRequested = 0;
			break;
		}
		}
	}
}
