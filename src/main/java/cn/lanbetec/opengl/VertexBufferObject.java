/*
 * Keeps a mesh's arrays on the client side and copies them into three GL buffer objects when they
 * are needed. Subclasses fill the arrays and call invalidate. setupBuffers makes the buffer names
 * for a context. beginDraw uploads the arrays if they are dirty, then binds positions, texture
 * coordinates and indices for one draw. The dirty flag is the only link between a change to the
 * arrays and the copy held by GL.
 */
package cn.lanbetec.opengl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL11;

/**
 * A mesh held in three GL buffers: positions (x, y, z), texture coordinates (u, v) and triangle
 * strip indices. The buffers are made again for every GL context.
 */
public class VertexBufferObject {
	protected float[] vertices;
	protected float[] texCoords;
	protected short[] indices;
	private final int[] bufferIds = new int[3];
	/**
	 * Starts true, so the first beginDraw uploads the arrays.
	 */
	private boolean dirty = true;

	protected final void invalidate() {
		dirty = true;
	}

	public final void setupBuffers(GL11 gl) {
		// These are fresh names for a new context; marking the mesh dirty makes the next draw fill
		// them from the arrays.
		gl.glGenBuffers(3, bufferIds, 0);
		dirty = true;
	}

	public final void uploadBuffers(GL11 gl) {
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferIds[0]);
		// Sizes are given in bytes: 4 per float here, and 2 per short for the indices below.
		gl.glBufferData(GL11.GL_ARRAY_BUFFER, vertices.length * 4, floats(vertices), GL11.GL_STATIC_DRAW);
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferIds[1]);
		gl.glBufferData(GL11.GL_ARRAY_BUFFER, texCoords.length * 4, floats(texCoords), GL11.GL_STATIC_DRAW);
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		ShortBuffer shorts = ByteBuffer.allocateDirect(indices.length * 2)
				.order(ByteOrder.nativeOrder()).asShortBuffer();
		shorts.put(indices).position(0);
		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, bufferIds[2]);
		gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, indices.length * 2, shorts, GL11.GL_STATIC_DRAW);
		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
		dirty = false;
	}

	/**
	 * Binds the mesh for glDrawElements; texture units 0 and 1 share the coordinates.
	 */
	public final void beginDraw(GL11 gl) {
		if (dirty) {
			uploadBuffers(gl);
		}
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferIds[0]);
		gl.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferIds[1]);
		gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);
		// Unit 1 is pointed at the same coordinates; the client unit is then set back to 0, so
		// later pointer calls act on unit 0.
		gl.glClientActiveTexture(GL11.GL_TEXTURE1);
		gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);
		gl.glClientActiveTexture(GL11.GL_TEXTURE0);
		// The index buffer stays bound, so the caller's glDrawElements reads offsets into it;
		// ImageSprite.endDraw unbinds both buffers.
		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, bufferIds[2]);
	}

	private static FloatBuffer floats(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}
}
