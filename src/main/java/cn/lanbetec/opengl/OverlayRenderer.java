package cn.lanbetec.opengl;

/**
 * The frame drawn around a grid cell: a nine-patch of 4 x 4 vertices around the 1.0 unit cell, the
 * border taking 3/32 of the frame texture on each side. It is one triangle strip of 25 indices;
 * repeated indices turn from one row of patches to the next.
 */
public final class OverlayRenderer extends VertexBufferObject {
	/**
	 * Frame width outside the unit cell, in cell units.
	 */
	private static final float BORDER = 0.06f;

	public static OverlayRenderer create() {
		OverlayRenderer frame = new OverlayRenderer();
		float[] xs = { -0.5f - BORDER, -0.5f, 0.5f, 0.5f + BORDER };
		float[] us = { 0f, 3f / 32, 29f / 32, 1f };
		frame.vertices = new float[16 * 3];
		frame.texCoords = new float[16 * 2];
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				int vertex = row * 4 + col;
				frame.vertices[vertex * 3] = xs[col];
				// y is negated so row 0 is the top, at y 0.56.
				frame.vertices[vertex * 3 + 1] = -xs[row];
				frame.texCoords[vertex * 2] = us[col];
				// v grows downward, matching bitmap rows, so row 0 samples the texture's top.
				frame.texCoords[vertex * 2 + 1] = us[row];
			}
		}
		// Rows of vertices a, b, c, d from the top: a0 b0 .. a3 b3, back along b/c, on along c/d.
		frame.indices = new short[] { 0, 4, 1, 5, 2, 6, 3, 7, 7, 11, 6, 10, 5, 9, 4, 8, 8, 8, 12,
				9, 13, 10, 14, 11, 15 };
		return frame;
	}
}
