package cn.lanbetec.opengl;

import javax.microedition.khronos.opengles.GL11;

/**
 * Contract for an object that renders into a GalleryView through GL11 and reports an integer mode
 * and an integer priority.
 */
public interface GlRenderer {

	public abstract int getMode();

	public abstract void render(GalleryView view, GL11 gl11);

	public abstract int getPriority();
}
