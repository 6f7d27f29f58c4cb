package cn.lanbetec.opengl;

import javax.microedition.khronos.opengles.GL11;

/**
 * A drawable layer with its own init, enter, onSurfaceChanged, exit and release lifecycle.
 */
public interface GlLayer {

	public abstract void init();

	public abstract void draw(GalleryView view, GL11 gl11);

	public abstract void enter();

	public abstract void onSurfaceChanged();

	public abstract void release();

	public abstract void exit();
}
