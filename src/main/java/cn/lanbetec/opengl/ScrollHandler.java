/*
 * Runs one step of a fling each time message 0 arrives, re-posting itself every 20 ms until
 * ScrollManager's flingSteps are used up. Each step calls scrollBy with stepDistance. scrollRight
 * gives a negative step toward offset 0, and otherwise the step goes toward maxScrollPosition. It
 * reads and writes ScrollManager's package fields directly. onFling starts the chain, and
 * abortFling stops it by removing the message.
 */
package cn.lanbetec.opengl;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class ScrollHandler extends Handler {

	ScrollHandler(ScrollManager scrollmanager) {
		super();
		instance = scrollmanager;
	}

	@Override
	public final void handleMessage(Message message) {
		switch (message.what) {
		case 0:
			ImageContainerElement imagegridelement = (ImageContainerElement) instance.manager
					.findActiveScene();
			// In fullscreen the last step moves only the remainder, so the total equals the snap
			// distance. For example, a 230-pixel distance gives 8 steps: 7 of 30 pixels, then 20.
			if (instance.manager.fullscreenActive
					&& instance.flingStep == instance.flingSteps - 1)
				instance.stepDistance = instance.remainder;
			// Once per fling, a fling that starts at either end pushing outward is cut to exactly
			// ten more steps, counting this one. Those steps reach scrollBy's past-the-end branch,
			// which moves only the camera eye.
			if (!instance.edgeAdjusted
					&& (instance.scrolledLength == 0.0F
							&& instance.scrollRight || instance.scrolledLength == (float) imagegridelement.maxScrollPosition
							&& !instance.scrollRight)) {
				instance.flingStep = instance.flingSteps - 10;
				instance.edgeAdjusted = true;
			}
			int i;
			if (instance.scrollRight)
				i = -1;
			else
				i = 1;
			float distance = (float) i * instance.stepDistance;
			instance.scrollBy(distance);
			instance.flingStep++;
			// Finishing resets the step state and tells the animator; abortFling skips this.
			if (instance.flingSteps <= instance.flingStep) {
				instance.flinging = false;
				instance.flingStep = 0;
				instance.edgeAdjusted = false;
				instance.manager.animator.onFlingFinished();
				// After a pinch-scaled fullscreen fling, the previous item is reset to scale 1 and
				// parked one pitch from the current item. It goes to the left when the index did
				// not decrease and to the right otherwise.
				if (instance.manager.fullscreenActive&& instance.scaleFling && instance.lastFullscreenItem != null)
				{
					instance.lastFullscreenItem.aspectScale = 1.0F;
					DisplayItem displayitem = instance.manager.getFullscreenItem();
					int j = instance.manager.currentIndex;
					int k;
					if (j >= instance.lastFullscreenIndex)
					{
						k = -1;
					} else
					{
						k = 1;
					}

					// For example, with a 720-pixel screen, a current target x of 360 and an index
					// that moved forward, the old item goes to 360 - 770 = -410.
					instance.lastFullscreenItem.endPosition.x = instance.lastFullscreenItem.targetPosition.x = displayitem.targetPosition.x
							+ (float)( k * (ContextHelper.screenWidth + 50));
					instance.lastFullscreenItem.endPosition.y = instance.lastFullscreenItem.targetPosition.y = ContextHelper.screenHeight / 2 ;
					Log.e("ScrollManager", "resetAllSccaledItem mLastFullscreenItem=" + instance.lastFullscreenItem.targetPosition + " curIndex=" + j + " mLastFullscreenItemIndex=" + instance.lastFullscreenIndex + " curItem.mAnimatedPosition=" + displayitem.targetPosition);
				}
			} else {
				instance.flingHandler.sendEmptyMessageDelayed(0, 20L);
			}
			break;
		}
	}

	final ScrollManager instance;

}
