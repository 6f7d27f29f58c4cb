/*
 * Tracks the horizontal scroll offset, scrolledLength, over the active image container's items.
 * scrollBy moves every item's x by the clamped change, or moves the camera eye past either end.
 * onFling sets the step count and size and starts ScrollHandler; in fullscreen it instead computes
 * the distance to the next item boundary. The class also hit-tests taps and pinch-scales the
 * fullscreen item, which needs snapshotItemPosition first. ScrollHandler works through its package
 * fields, and SceneManager.currentIndex is recomputed on every scroll.
 */
package cn.lanbetec.opengl;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

public final class ScrollManager {

	static boolean locked = false;
	/**
	 * Set once at class initialisation from the screen width at that moment; it is half that
	 * width.
	 */
	public static float edgeThreshold = ContextHelper.screenWidth / 2;
	public Context context;
	float scrolledLength;
	boolean scrollRight;
	boolean flinging;
	int flingStep;
	int flingSteps;
	float stepDistance;
	float remainder;
	/**
	 * Cached visible items, read by findClickedItem; refreshItems replaces the array and getItems
	 * fills it only when it is null.
	 */
	DisplayItem items[];
	public Handler flingHandler;
	boolean edgeAdjusted;
	boolean scaleFling;
	/**
	 * lastFullscreenItem and lastFullscreenIndex are read when a pinch-scaled fullscreen fling
	 * ends.
	 */
	DisplayItem lastFullscreenItem;
	int lastFullscreenIndex;
	private GalleryCamera camera;
	SceneManager manager;

	public ScrollManager(SceneManager scenemanager, GalleryCamera camera) {
		super();
		scrolledLength = 0.0F;
		flinging = false;
		flingStep = 0;
		flingSteps = 0;
		stepDistance = 0.0F;
		remainder = 0.0F;
		flingHandler = new ScrollHandler(this);
		edgeAdjusted = false;
		scaleFling = false;
		lastFullscreenIndex = 0;
		context = scenemanager.context;
		manager = scenemanager;
		this.camera = camera;
	}

	public final DisplayItem findClickedItem(float x, float y) {
		// Touch y counts down from the top while item positions count up, so the touch y is
		// flipped. For example, with a height of 800, a touch at y 100 compares against 700.
		float flippedY = (float) ContextHelper.screenHeight - y;
		// The first item in array order within 64 pixels on both axes wins. Items at y 0 or below
		// compare against a point 64 pixels lower. items must be non-null.
		for (int j = 0; j < items.length; j++) {
			if (items[j].targetPosition.y > 0.0F) {
				if (Math.abs(items[j].targetPosition.x - x) < 64.0F
						&& Math.abs(items[j].targetPosition.y - flippedY) < 64.0F) {
					Log.e("ScrollManager", "CLICKED "
							+ j + ".x"
							+ items[j].targetPosition.x + ".y"
							+ items[j].targetPosition.y);
					return items[j];
				}
			} else if (Math.abs(items[j].targetPosition.x - x) < 64.0F
					&& Math.abs(items[j].targetPosition.y - (flippedY - 64F)) < 64F) {
				Log.e("ScrollManager", "CLICKED "
						+ j + ".x"
						+ items[j].targetPosition.x + ".y"
						+ items[j].targetPosition.y);
				return items[j];
			}
		}
		return null;
	}

	public final void scrollBy(float distance) {
		 refreshItems();
		ImageContainerElement imageGridElement = (ImageContainerElement) manager
				.findActiveScene();
		DisplayItem displayItems[] = imageGridElement.displayItems;
		if (displayItems == null || displayItems.length == 0)
			Log.e("ScrollManager", "getVisibleItems ERROR");
		else {
			// items are one screen width plus a 50 pixel gap apart
			int i = (int) ((float) scrolledLength
					/ (float) (ContextHelper.screenWidth + 50));
			if (scrolledLength - (float) ((ContextHelper.screenWidth + 50) * i)
					< (float) (ContextHelper.screenWidth / 2 + 25))
				manager.currentIndex = i;
			else
				manager.currentIndex = i + 1;
			int j;
			int k;
			// A negative distance scrolls back toward 0 and a positive one forward toward
			// maxScrollPosition; both are clamped and the clamped delta moves every item. Past
			// either end only the camera eye moves.
			if (distance < 0.0F) {
				if (scrolledLength > 0.0F) {
					// When the camera is away from its default view the items and offset stay put;
					// only a frame is requested.
					if (camera.isAtDefaultView()) {
						if (scrolledLength >= 0.0F)
							if (scrolledLength + distance < 0.0F) {
								distance = -scrolledLength;
								scrolledLength = 0.0F;
							} else {
								scrolledLength = scrolledLength + distance;
							}
						k = 0;
						while (k < displayItems.length) {
							displayItems[k].targetPosition.x += -distance;
							displayItems[k].endPosition.x += -distance;
							k++;
						}
					}
					manager.glContext.requestRender();
				} else {
					camera.scrollEye(distance);
					manager.glContext.requestRender();
				}
			} else if (imageGridElement.maxScrollPosition > scrolledLength) {
				if (camera.isAtDefaultView()) {
					if (scrolledLength >= 0.0F)
						if (scrolledLength + distance > (float) imageGridElement.maxScrollPosition) {
							distance = -(scrolledLength - (float) imageGridElement.maxScrollPosition);
							scrolledLength = imageGridElement.maxScrollPosition;
						} else {
							scrolledLength = scrolledLength + distance;
						}
					j = 0;
					while (j < displayItems.length) {
						displayItems[j].targetPosition.x += -distance;
						displayItems[j].endPosition.x += -distance;
						j++;
					}
				}
				manager.glContext.requestRender();
			} else {
				camera.scrollEye(distance);
				manager.glContext.requestRender();
			}
		}
	}

	/**
	 * A positive direction sets scrollRight, which scrolls back toward offset 0. The magnitude
	 * picks the step size and count from the speed table.
	 */
	public final void onFling(int direction) {
		Log.e("ScrollManager", "onFling" + flinging
				+ "velocityX" + direction);
		ImageContainerElement element = (ImageContainerElement) manager
				.findActiveScene();
		// A fling is refused whenever the camera is away from its default view. While a fling
		// runs, a new one is also refused in fullscreen scene type 0, or when the container has no
		// scroll range.
		if ((manager.getSceneType() != 0 || !manager.fullscreenActive || !flinging)
				&& (element.maxScrollPosition != 0 || !flinging)
				&& camera.isAtDefaultView()) {
			if (direction > 0)
				scrollRight = true;
			else
				scrollRight = false;
			direction = Math.abs(direction);
			flinging = true;
			if (direction < 1000) {
				stepDistance = 10F;
				flingSteps = 15;
			} else if (direction < 2000) {
				stepDistance = 10F;
				flingSteps = 25;
			} else if (direction < 3000) {
				stepDistance = 25F;
				flingSteps = 30;
			} else if (direction < 4000) {
				stepDistance = 35F;
				flingSteps = 30;
			} else {
				stepDistance = 40F;
				flingSteps = 40;
			}
			// In fullscreen the speed table is replaced by a snap to an item boundary in 30-pixel
			// steps. Pending fullscreen polling is cancelled and items around the current one are
			// prefetched.
			if (manager.fullscreenActive) {
				manager.handler.removeMessages(0);
				manager.fullscreenPending = false;
				manager.retryCount = 0;
				ImageContainerElement imageGridElement = (ImageContainerElement) manager
						.findActiveScene();
				imageGridElement.prefetchAround();
				flingStep = 0;
				int pitch = ContextHelper.screenWidth + 50;
				int index = (int) (scrolledLength / pitch);
				float distance;
				if (scrollRight) {
					// For example, with a pitch of 770 and an offset of 1000, index 1 gives 230
					// back to the item start, or 770 - 230 = 540 forward to the next one.
					distance = scrolledLength - (float) (index * pitch);
					// A scaled item that sits exactly on a boundary still moves back one whole
					// pitch.
					if (scaleFling && distance == 0.0F) {
						distance = pitch;
					}
				} else {
					distance = (float) pitch - (scrolledLength - (float) (pitch * index));
				}
				Log.e("ScrollManager", "direction="
						+ scrollRight + " mScrolledLength="
						+ scrolledLength + " distanceToScroll="
						+ distance + " mScrolledLength="
						+ scrolledLength + " mScaleFling="
						+ scaleFling);
				float absDistance = Math.abs(distance);
				stepDistance = 30F;
				// The plus one leaves a final step for the remainder. A distance of 540 gives 19
				// steps, and the last one moves 0.
				flingSteps = (int) (absDistance / stepDistance) + 1;
				remainder = absDistance % stepDistance;
			}
			// Removing queued messages first keeps only one step chain running.
			flingHandler.removeMessages(0);
			flingHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * This only acts on a zoomed-in item. An edge that has drifted inward by at most edgeThreshold
	 * is pulled back to the screen side, with the shift stored in offsetY. For example, a target x
	 * of 550 and a width of 1000 put the left edge at 50, so offsetY becomes -50.
	 */
	public final void scrollCurItemToEdge(boolean rightDirection) {
		DisplayItem currDisplayItem = manager.getFullscreenItem();
		float realWidth = GalleryCamera.computeItemZoom(currDisplayItem);
		float leftEdgePosition = currDisplayItem.targetPosition.x - realWidth
				/ 2.0F;
		float rightEdgePosition = currDisplayItem.targetPosition.x + realWidth
				/ 2.0F;
		Log.e("ScrollManager", "scrollCurItemToEdge rightDirection="
				+ rightDirection + "curItem.mAnimatedPosition.x="
				+ currDisplayItem.targetPosition.x + " realWidth=" + realWidth
				+ " leftEdgePosition=" + leftEdgePosition
				+ " rightEdgePosition=" + rightEdgePosition);
		if (currDisplayItem.aspectScale > 1.0F) {
			if (leftEdgePosition > 0.0F
					&& leftEdgePosition <= (edgeThreshold + 0.0F)) {
				currDisplayItem.offsetY = -leftEdgePosition;
				camera.scrollInEdge(currDisplayItem);
			} else if (rightEdgePosition < (float) ContextHelper.screenWidth
					&& rightEdgePosition >= (float) ContextHelper.screenWidth
							- edgeThreshold) {
				currDisplayItem.offsetY = (float) ContextHelper.screenWidth
						- rightEdgePosition;
				camera.scrollInEdge(currDisplayItem);
			}
		}
	}

	public final DisplayItem[] getItems() {
		if (items == null)
			items = ((ImageContainerElement) manager.findActiveScene()).getVisibleItems();
		return items;
	}

	/**
	 * The scale multiplies the stored z size and the item moves to the snapshot position plus (dx,
	 * dy). The scale reverts above 1.8 or when the z size would pass 7.1, and is raised to 0.8 at the low
	 * end.
	 */
	public final void scaleFullscreenItem(float scale, float dx, float dy) {
		DisplayItem displayitem = manager.getFullscreenItem();
		float startX = displayitem.startPosition.x;
		float startY = displayitem.startPosition.y;
		float oldScale = displayitem.aspectScale;
		// scale multiplies the current z, so repeated calls compound: with fitZoom 2 and z 2, two
		// calls at 1.2 give z 2.4, then 2.88.
		displayitem.aspectScale = (scale * displayitem.endPosition.z) / displayitem.fitZoom;
		if (displayitem.aspectScale > 1.8) {
			displayitem.aspectScale = oldScale;
		} else if (displayitem.aspectScale * displayitem.fitZoom > 7.1) {
			displayitem.aspectScale = oldScale;
		} else if (displayitem.aspectScale < 0.8F) {
			displayitem.aspectScale = 0.8F;
		}
		displayitem.endPosition.z = displayitem.aspectScale * displayitem.fitZoom;
		Vector3 point = new Vector3(startX + dx, startY + dy, displayitem.endPosition.z);
		// A new Vector3 replaces targetPosition, so other references to the old target vector no
		// longer follow the item.
		displayitem.targetPosition = point;
		Log.e("ScrollManager", "changeCurFullscreenItemPosition currItem.mFullscreenScale="
				+ displayitem.aspectScale + "currItem.mTargetPoint.z ="
				+ displayitem.endPosition.z);
	}

	public final boolean isIdle() {
		return !flinging;
	}

	public final void resetScrollPosition() {
		// Used when a scene is entered and when fullscreen starts, so the offset always begins at
		// the first item.
		scrolledLength = 0.0F;
		abortFling();
	}

	/**
	 * Removing the message stops the ScrollHandler chain. flingStep is left as it is, and
	 * onFlingFinished is not called.
	 */
	public final void abortFling() {
		flingHandler.removeMessages(0);
		Log.e("ScrollManager", "abort FLING");
		flinging = false;
		edgeAdjusted = false;
	}

	
	public final void refreshItems() {
		ImageContainerElement imageGridElement = (ImageContainerElement) manager
				.findActiveScene();
		if (imageGridElement != null) {
			items = imageGridElement.getVisibleItems();
		}
	}

	public final void relayout() {
		// This only animates the camera home when it has left its default view.
		if (!camera.isAtDefaultView())
			camera.animateHome();
	}

	public final void finishLayout() {
		camera.stopAnimating();
	}

	/**
	 * Stores the current item's position as the base for later scaling.
	 */
	public final void snapshotItemPosition() {
		// Must run before scaleFullscreenItem, which offsets from this start position.
		DisplayItem curItem = manager.getFullscreenItem();
		curItem.startPosition.x = curItem.targetPosition.x;
		curItem.startPosition.y = curItem.targetPosition.y;
		curItem.startPosition.z = curItem.targetPosition.z;
	}

	public final boolean isAtItemBoundary() {
		ImageContainerElement element = (ImageContainerElement) manager
				.findActiveScene();
		DisplayItem displayItems[] = element.displayItems;
		// For example, with a pitch of 770 an offset of 1540 leaves 0 here, so it is on a
		// boundary.
		float past = scrolledLength % (ContextHelper.screenWidth + 50);
		// A missing or single-item list never counts as a boundary.
		if (displayItems != null && displayItems.length == 1)
			return false;
		if (displayItems == null)
			return false;
		if (Math.abs(past) < 0.01)
			return true;
		return manager.currentIndex == 0 && scrolledLength == 0.0F;
	}
}
