package cn.lanbetec.opengl;

import javax.microedition.khronos.opengles.GL11;

/**
 * A drawable layer with its own init, show, hide, update and release lifecycle.
 */
public interface GlLayer {

	public abstract void init();

	public abstract void draw(GalleryView view, GL11 gl11);

	public abstract void show();

	public abstract void hide();

	public abstract void release();

	public abstract void update();
}
