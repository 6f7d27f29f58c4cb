package cn.lanbetec.opengl;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The touch handler. A tap opens the tapped album or photo; drags and flings scroll the album
 * scene and the grid, and in full screen move to the next or the previous photo; a pinch scales
 * the full-screen photo, and a drag then moves it. A tap in full screen zooms the camera out, and
 * the next tap brings it home.
 */
public final class ItemAnimator extends GestureDetector.SimpleOnGestureListener implements
		ScaleListener {

	public final SceneManager sceneManager;
	private final ScrollManager scroller;
	private final GestureDetector gestureDetector;
	private final ScaleDetector scaleDetector;
	private boolean dragged;
	private boolean flung;
	private boolean scaled;
	private float dragX;
	private float dragY;
	private float scaleStartX;
	private float scaleStartY;

	public ItemAnimator(Context context, ScrollManager scroller, SceneManager sceneManager) {
		this.sceneManager = sceneManager;
		this.scroller = scroller;
		gestureDetector = new GestureDetector(context, this);
		scaleDetector = new ScaleDetector(context, this);
	}

	public final boolean onTouchEvent(MotionEvent event) {
		if (sceneManager.fullscreenActive) {
			// Pinch is read only in full screen; elsewhere two fingers act as a drag.
			scaleDetector.onTouchEvent(event);
		}
		gestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// Runs after the gesture detector, so a fling in this same event has already set
			// flung.
			onRelease();
		}
		// Every event is taken, so both detectors see whole gesture sequences.
		return true;
	}

	@Override
	public final boolean onDown(MotionEvent e) {
		dragged = false;
		flung = false;
		scaled = false;
		dragX = 0;
		dragY = 0;
		if (sceneManager.fullscreenActive) {
			// The finger takes the photo: its centring and edge pull stop where they are.
			sceneManager.camera.stopCentering();
			sceneManager.camera.cancelScroll();
			scroller.snapshotItemPosition();
		}
		return true;
	}

	@Override
	public final boolean onSingleTapUp(MotionEvent e) {
		if (sceneManager.fullscreenActive) {
			// At the default view the tap moves the camera away; otherwise relayout brings it
			// home.
			if (sceneManager.camera.isAtDefaultView()) {
				sceneManager.camera.zoomIn();
			} else {
				scroller.relayout();
			}
			return true;
		}
		// Item positions are refreshed before the hit test so it matches what is drawn.
		scroller.refreshItems();
		if (scroller.getItems() == null) {
			// No items yet: the tap is not consumed.
			return false;
		}
		DisplayItem item = scroller.findClickedItem(e.getX(), e.getY());
		if (item == null) {
			return false;
		}
		// Scene 1 shows albums: a tap opens the album in scene 0; in any other scene it opens the
		// photo.
		if (sceneManager.getSceneType() == 1) {
			// GalleryScene reads the album by this id.
			sceneManager.albumId = item.albumId;
			sceneManager.switchScene(0);
		} else {
			sceneManager.showFullscreen(item);
		}
		return true;
	}

	@Override
	public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Drags during or after a pinch are ignored until the next onDown.
		if (scaled) {
			return true;
		}
		dragged = true;
		DisplayItem item = sceneManager.fullscreenActive ? sceneManager.getFullscreenItem() : null;
		if (item != null && item.aspectScale > 1.0F) {
			// A zoomed photo moves under the finger instead of the strip.
			dragX -= distanceX;
			// Screen y runs down and scene y up, hence the opposite sign to x.
			dragY += distanceY;
			// A factor of 1.0 keeps the size and only moves the photo.
			scroller.scaleFullscreenItem(1.0F, dragX, dragY);
			sceneManager.glContext.requestFrame();
		} else {
			scroller.scrollBy(distanceX);
		}
		return true;
	}

	@Override
	public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (scaled) {
			return true;
		}
		flung = true;
		if (sceneManager.fullscreenActive) {
			DisplayItem item = sceneManager.getFullscreenItem();
			// ScrollHandler puts a scaled photo back to its size once the next one is reached.
			scroller.scaleFling = item.aspectScale != 1.0F;
			if (scroller.scaleFling) {
				scroller.lastFullscreenItem = item;
				scroller.lastFullscreenIndex = sceneManager.currentIndex;
			}
		}
		scroller.relayout();
		// Velocity is passed in whole pixels per second.
		scroller.onFling((int) velocityX);
		return true;
	}

	/**
	 * A drag that ends without a fling brings the camera home; in full screen the strip snaps to
	 * the nearer photo, and a zoomed photo pulls its edges in.
	 */
	private void onRelease() {
		// A fling is handled by onFling, a pinch by onScaleEnd, a tap without drag by
		// onSingleTapUp.
		if (flung || scaled || !dragged) {
			return;
		}
		scroller.relayout();
		if (!sceneManager.fullscreenActive) {
			return;
		}
		DisplayItem item = sceneManager.getFullscreenItem();
		if (item.aspectScale > 1.0F) {
			// dragX below 0 means the finger ended left of where it started.
			scroller.scrollCurItemToEdge(dragX < 0);
		} else if (!scroller.isAtItemBoundary()) {
			// One photo plus its 50 px gap: on a 320 px screen, pitch 370; scrolledLength 400
			// leaves 30, under 185, so 1 is passed. The minimal fling sends the strip to the
			// nearer photo.
			int pitch = ContextHelper.screenWidth + 50;
			scroller.onFling(scroller.scrolledLength % pitch < pitch / 2 ? 1 : -1);
		}
	}

	public final void onFlingFinished() {
		scroller.relayout();
		if (sceneManager.fullscreenActive) {
			// The photo reached is centred once its bitmap is in.
			sceneManager.startFullscreenCheck();
		}
	}

	public final void onCentered() {
		scroller.refreshItems();
		sceneManager.glContext.requestFrame();
	}

	@Override
	public final boolean onScaleBegin(ScaleDetector detector) {
		if (!sceneManager.fullscreenActive) {
			return false;
		}
		scaled = true;
		scroller.finishLayout();
		sceneManager.camera.stopCentering();
		scroller.snapshotItemPosition();
		scaleStartX = detector.getFocusX();
		scaleStartY = detector.getFocusY();
		return true;
	}

	@Override
	public final boolean onScale(ScaleDetector detector) {
		scroller.scaleFullscreenItem(detector.getScaleFactor(), detector.getFocusX() - scaleStartX,
				scaleStartY - detector.getFocusY());
		sceneManager.glContext.requestFrame();
		return true;
	}

	@Override
	public final void onScaleEnd(boolean cancelled) {
		// scaled stays true, so the release that follows does not snap the strip as well.
		scroller.scrollCurItemToEdge(false);
	}
}
