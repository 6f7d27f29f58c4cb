package cn.lanbetec.opengl;

/**
 * The top layer of a scene; it keeps the scene type it belongs to and the size of the view.
 */
public final class ScrollLayer {
	public int mode;
	final SceneManager manager;
	int width;
	int height;

	public ScrollLayer(int mode, SceneManager manager) {
		this.mode = mode;
		this.manager = manager;
	}

	/**
	 * Only stored; nothing is laid out again here.
	 */
	public final void setSize(int w, int h) {
		width = w;
		height = h;
	}
}
