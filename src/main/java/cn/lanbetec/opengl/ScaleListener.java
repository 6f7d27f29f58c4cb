/*
 * Callbacks from ScaleDetector; onScaleBegin's result decides whether a gesture starts.
 */
package cn.lanbetec.opengl;

public abstract interface ScaleListener {

	public abstract boolean onScale(ScaleDetector detector);

	public abstract boolean onScaleBegin(ScaleDetector detector);

	public abstract void onScaleEnd(boolean cancelled);
}
