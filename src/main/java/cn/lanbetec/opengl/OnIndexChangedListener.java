package cn.lanbetec.opengl;

/**
 * Receives scene switches from the scene manager.
 */
public interface OnIndexChangedListener {
	/**
	 * Called with the new scene type after the scene manager switched scenes.
	 */
	public abstract void onIndexChanged(int i);
}
