/*
 * Detects two-finger pinch gestures and reports them to a ScaleListener. A second pointer going
 * down starts the gesture and records the down event. Each later move compares the current spans
 * with that recorded event, calls onScale when the pressure check passes, and then stores the move
 * as the new reference, so each scale factor is relative to the last accepted move. A pointer
 * lifting or a cancel ends the gesture through onScaleEnd.
 */
package cn.lanbetec.opengl;

import android.content.Context;
import android.view.MotionEvent;

public final class ScaleDetector {
	private Context mContext;
	private ScaleListener mListener;
	private float mFocusX;
	private float mFocusY;
	private float mPrevSpanX;
	private float mPrevSpanY;
	private float mCurrSpanX;
	private float mCurrSpanY;
	private float mPrevSpan;
	private float mCurrSpan;
	private float mCurrScale;
	private long mTimeDelta;
	private float mPrevPressure;
	private float mCurrPressure;
	private boolean mInProgress;
	private float mDownX0;
	private float mDownY0;
	private float mDownX1;
	private float mDownY1;
	private float mLastTouchX0;
	private float mLastTouchY0;
	private float mLastTouchX1;
	private float mLastTouchY1;
	private boolean mFirstMove0;
	private boolean mFirstMove1;
	private MotionEvent mPrevEvent;
	private MotionEvent mDownEvent;
	private boolean mZoomVert;
	/**
	 * Example: down pressures summing to 1.0 and current ones summing to 0.6 give a ratio of 0.6,
	 * so onScale is skipped and the reference event is kept.
	 */
	private static final float PRESSURE_THRESHOLD = 0.67f;

	public ScaleDetector(Context context, ScaleListener listener) {
		this.mContext = context;
		this.mListener = listener;
	}

	/**
	 * Needs mDownEvent and an event with at least two pointers. The -1 values mark the spans and
	 * scale as not yet computed for getScaleFactor. The previous span comes from mDownEvent, and
	 * the focus is the midpoint of the two pointers.
	 */
	private void updateState(MotionEvent event) {
		if (this.mPrevEvent != null) {
			this.mPrevEvent.recycle();
		}
		this.mPrevEvent = MotionEvent.obtain(event);
		this.mCurrSpan = -1.0F;
		this.mPrevSpan = -1.0F;
		this.mCurrScale = -1.0F;
		MotionEvent downEvent = this.mDownEvent;
		float downX0 = downEvent.getX(0);
		float downY0 = downEvent.getY(0);
		float downX1 = downEvent.getX(1);
		float downY1 = downEvent.getY(1);
		float x0 = event.getX(0);
		float y0 = event.getY(0);
		float x1 = event.getX(1);
		float y1 = event.getY(1);
		float spanX = x1 - x0;
		float spanY = y1 - y0;
		this.mPrevSpanX = (downX1 - downX0);
		this.mPrevSpanY = (downY1 - downY0);
		this.mCurrSpanX = spanX;
		this.mCurrSpanY = spanY;
		float halfSpanX = 0.5F * spanX;
		this.mFocusX = (x0 + halfSpanX);
		float halfSpanY = 0.5F * spanY;
		this.mFocusY = (y0 + halfSpanY);
		this.mTimeDelta = (event.getEventTime() - downEvent
				.getEventTime());
		float currPressure0 = event.getPressure(0);
		float currPressure1 = event.getPressure(1);
		this.mCurrPressure = (currPressure0 + currPressure1);
		float prevPressure0 = downEvent.getPressure(0);
		float prevPressure1 = downEvent.getPressure(1);
		this.mPrevPressure = (prevPressure0 + prevPressure1);
		this.mLastTouchX0 = x0;
		this.mLastTouchY0 = y0;
		this.mLastTouchX1 = x1;
		this.mLastTouchY1 = y1;
	}

	private void reset() {
		if (this.mDownEvent != null) {
			this.mDownEvent.recycle();
			this.mDownEvent = null;
		}
		if (this.mPrevEvent != null) {
			this.mPrevEvent.recycle();
			this.mPrevEvent = null;
		}
	}

	public boolean isInProgress() {
		return this.mInProgress;
	}

	public float getFocusX() {
		return this.mFocusX;
	}

	public float getFocusY() {
		return this.mFocusY;
	}

	// Current span divided by the span at the last accepted event.
	public float getScaleFactor() {
		if (this.mCurrScale == -1.0F) {
			if (this.mCurrSpan == -1.0F) {
				float spanX = this.mCurrSpanX;
				float spanY = this.mCurrSpanY;
				this.mCurrSpan = ((float) Math.sqrt(spanX * spanX + spanY * spanY));
			}
			float currSpan = this.mCurrSpan;
			if (this.mPrevSpan == -1.0F) {
				float spanX = this.mPrevSpanX;
				float spanY = this.mPrevSpanY;
				this.mPrevSpan = ((float) Math.sqrt(spanX * spanX + spanY * spanY));
			}
			this.mCurrScale = (currSpan / this.mPrevSpan);
		}
		return this.mCurrScale;
	}

	/**
	 * Returns true for every event, whether or not a gesture is in progress.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (!this.mInProgress) {
			// A second pointer went down: start scaling.
			if ((action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_2_DOWN) && event.getPointerCount() >= 2) {
				this.mDownX0 = event.getX(0);
				this.mDownY0 = event.getY(0);
				this.mDownX1 = event.getX(1);
				this.mDownY1 = event.getY(1);
				this.mLastTouchX1 = this.mDownX1;
				this.mLastTouchY1 = this.mDownY1;
				this.mLastTouchX0 = this.mDownX0;
				this.mLastTouchY0 = this.mDownY0;
				this.mFirstMove0 = false;
				this.mFirstMove1 = false;
				reset();
				if (this.mDownY1 > this.mDownY0) {
					this.mZoomVert = false;
				} else {
					this.mZoomVert = true;
				}
				this.mDownEvent = MotionEvent.obtain(event);
				this.mTimeDelta = 0L;
				updateState(event);
				// The gesture is in progress only if the listener accepts it.
				this.mInProgress = this.mListener.onScaleBegin(this);
			}
		} else {
			switch (action) {
			// ACTION_UP falls through into the pointer-up case with both flags already set.
			case MotionEvent.ACTION_UP:
				this.mFirstMove0 = true;
				this.mFirstMove1 = true;
			case MotionEvent.ACTION_POINTER_UP:
				if (this.mFirstMove0) {
					this.mFirstMove1 = true;
				}
				this.mFirstMove0 = true;
				break;
			// The reference event is replaced only after onScale runs, so rejected moves keep
			// being measured from the older event.
			case MotionEvent.ACTION_MOVE:
				updateState(event);
				if (this.mCurrPressure / this.mPrevPressure > PRESSURE_THRESHOLD) {
					this.mListener.onScale(this);
					this.mDownEvent.recycle();
					this.mDownEvent = MotionEvent.obtain(event);
				}
				return true;
			// A cancel ends the gesture and reports onScaleEnd(true).
			case MotionEvent.ACTION_CANCEL:
				this.mListener.onScaleEnd(true);
				this.mInProgress = false;
				reset();
				return true;
			case MotionEvent.ACTION_POINTER_2_UP:
				break;
			// All other actions are consumed without changing any state.
			default:
				return true;
			}
			if (action == MotionEvent.ACTION_POINTER_2_UP) {
				if (this.mFirstMove1) {
					this.mFirstMove0 = true;
				}
				this.mFirstMove1 = true;
			}
			// Any pointer-up path above has set mFirstMove0 or mFirstMove1, so a lifted pointer
			// always ends the gesture here.
			if (this.mFirstMove0 || this.mFirstMove1) {
				updateState(event);
				// Focus on the pointer that stays down.
				int pointerIndex;
				// Reads the index of the pointer that went up. If index 0 lifted, the focus moves
				// to pointer 1; otherwise it moves to pointer 0.
				if ((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT == 0) {
					pointerIndex = 1;
				} else {
					pointerIndex = 0;
				}
				this.mFocusX = event.getX(pointerIndex);
				this.mFocusY = event.getY(pointerIndex);
				this.mListener.onScaleEnd(false);
				this.mInProgress = false;
				reset();
			}
		}
		return true;
	}
}
