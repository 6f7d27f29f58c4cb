package cn.lanbetec.opengl;

/**
 * A point or size in the gallery's screen and depth coordinates.
 */
public final class Vector3 {
	public float x;
	public float y;
	public float z;

	/**
	 * All zero.
	 */
	public Vector3() {
	}

	public Vector3(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public final String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
