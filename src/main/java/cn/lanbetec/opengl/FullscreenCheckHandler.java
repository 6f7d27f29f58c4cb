/*
 * Polls on the handler's thread until the scene manager's fullscreen item has a loaded bitmap.
 * Once it has, the handler centres and selects that item and tells the camera to centre on it. It
 * shares fullscreenPending, retryCount and handler with SceneManager. startFullscreenCheck posts
 * the first message. switchScene and ScrollManager.onFling cancel polling by removing message 0
 * and clearing fullscreenPending.
 */
package cn.lanbetec.opengl;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class FullscreenCheckHandler extends Handler {

    FullscreenCheckHandler(SceneManager scenemanager)
    {
        super();
        instance = scenemanager;
    }

    @Override
    public final void handleMessage(Message message)
    {
        switch(message.what)
        {
        default:
            break;

        case 0:
        	// A message that was already queued when polling was cancelled finds fullscreenPending
        	// false and does nothing.
        	if (instance.fullscreenPending)
			{
				DisplayItem displayitem = instance.getFullscreenItem();
				// A z of zero on the end position is treated as not ready, even when the bitmap
				// has loaded.
				if (displayitem != null && displayitem.bitmapLoader != null && displayitem.bitmapLoader.isLoaded() && displayitem.endPosition.z != 0.0F)
				{
					displayitem.endPosition.x = ContextHelper.screenWidth/2 ;
					displayitem.endPosition.y = ContextHelper.screenHeight/2;
					displayitem.needsUpdate = true;
					displayitem.selected = true;
					instance.camera.centerOnItem(displayitem);
					Log.e("SceneManager", "fullscreen img cached" + displayitem.indexInAlbum + " displayItem.mTargetPoint.z=" + displayitem.endPosition.z);
					instance.fullscreenPending = false;
					instance.retryCount = 0;
				} else
				{
					// Requesting a frame lets the renderer progress and upload the texture before
					// the next poll.
					instance.glContext.requestRender();
					if (displayitem != null && displayitem.bitmapLoader != null)
						Log.e("SceneManager", "CHECKING fullscreen img" + displayitem.bitmapLoader.isLoaded() + " displayItem.mTargetPoint.z=" + displayitem.endPosition.z);
					else
						Log.e("SceneManager", "CHECKING fullscreen img");
					instance.retryCount++;
					// There are 20 polls at most: the first comes 100 ms after
					// startFullscreenCheck and the rest 200 ms apart. After the twentieth failure
					// nothing is re-posted, and fullscreenPending stays true.
					if (instance.retryCount < 20)
						instance.handler.sendEmptyMessageDelayed(0, 200L);
				}
			}
            break;
        }
    }

    final SceneManager instance;

}
