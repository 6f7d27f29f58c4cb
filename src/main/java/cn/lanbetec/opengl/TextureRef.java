/*
 * Weak reference to an uploaded BitmapLoader that keeps its GL texture id and the GL object that
 * created it, so RenderState can delete the texture after the loader is collected.
 */
package cn.lanbetec.opengl;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

import javax.microedition.khronos.opengles.GL11;

final class TextureRef extends WeakReference {
	public final int textureId;
	public final GL11 gl;
	// Opaque node in the texture list.
	public final ListNode node = new ListNode(this);
	public long order;

	public TextureRef(BitmapLoader r, GL11 gl, ReferenceQueue queue, int id) {
		super(r, queue);
		textureId = id;
		this.gl = gl;
	}

}
