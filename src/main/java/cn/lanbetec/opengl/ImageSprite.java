package cn.lanbetec.opengl;

import javax.microedition.khronos.opengles.GL11;

/**
 * A textured quad, in units where 1.0 is a 128 px grid cell, centred on its origin offset. A sprite
 * made with rotations holds the quad four times, its texture turned by 0, 90, 180 and 270 degrees;
 * the quad for an angle starts at byte offset angle * 4 of the index buffer.
 */
public final class ImageSprite extends VertexBufferObject {
	private float quadWidth;
	private float quadHeight;
	private final float originX;
	private final float originY;
	private final boolean rotations;
	private float u = 1f;
	private float v = 1f;
	private float width;
	private float height;

	private ImageSprite(float w, float h, float ox, float oy, boolean rotations) {
		quadWidth = w;
		quadHeight = h;
		originX = ox;
		originY = oy;
		this.rotations = rotations;
		// In pixels, 128 per unit: a 1.5 unit quad is 192 px wide.
		width = w * 128f;
		height = h * 128f;
	}

	public static ImageSprite create(float w, float h, float ox, float oy, boolean rotations, GalleryView view) {
		ImageSprite sprite = new ImageSprite(w, h, ox, oy, rotations);
		sprite.prepare();
		return sprite;
	}

	/**
	 * Builds the client-side mesh from the current size and texture fraction.
	 */
	public final void prepare() {
		int turns = rotations ? 4 : 1;
		float x0 = originX - quadWidth / 2, x1 = originX + quadWidth / 2;
		float y0 = originY - quadHeight / 2, y1 = originY + quadHeight / 2;
		// Strip order: bottom left, bottom right, top left, top right. Bitmap rows run top down.
		float[] corners = { x0, y0, x1, y0, x0, y1, x1, y1 };
		float[] tex = { 0, v, u, v, 0, 0, u, 0 };
		// Going round the quad: bottom left, top left, top right, bottom right.
		int[] ring = { 0, 2, 3, 1 };
		vertices = new float[turns * 12];
		texCoords = new float[turns * 8];
		// Quad r's four indices start at r * 180, so the last ends at 3 * 180 + 4; entries between
		// quads stay 0.
		indices = new short[rotations ? 3 * 180 + 4 : 4];
		for (int r = 0; r < turns; r++) {
			for (int k = 0; k < 4; k++) {
				int vertex = r * 4 + k;
				vertices[vertex * 3] = corners[k * 2];
				vertices[vertex * 3 + 1] = corners[k * 2 + 1];
				// Vertex k takes the texture corner r steps further round the ring: for r = 1 the
				// bottom left corner takes the top left's coordinates.
				int turned = ring[(indexOf(ring, k) + r) % 4];
				texCoords[vertex * 2] = tex[turned * 2];
				texCoords[vertex * 2 + 1] = tex[turned * 2 + 1];
				indices[r * 180 + k] = (short) vertex;
			}
		}
		// The new mesh is uploaded on the next beginDraw.
		invalidate();
	}

	private static int indexOf(int[] values, int value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Sizes the quad for content of w x h pixels: its longer side becomes scale units, and u, v
	 * are the used fraction of the texture.
	 */
	public final void update(float scale, float u, float v, float w, float h) {
		// Width and height now hold the content's pixels, not the quad's units.
		width = w;
		height = h;
		this.u = u;
		this.v = v;
		if (w >= h) {
			quadWidth = scale;
			// The longer side takes scale: scale 2 with 400 x 300 gives a 2 x 1.5 quad. Both sides
			// 0 give a zero quad; the else branch has h > w, so h is never 0 there.
			quadHeight = w == 0 ? 0 : scale * h / w;
		} else {
			quadHeight = scale;
			quadWidth = scale * w / h;
		}
		prepare();
	}

	public static void endDraw(GL11 gl) {
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
	}

	public final float getWidth() {
		return width;
	}

	public final float getHeight() {
		return height;
	}
}
