package cn.lanbetec.opengl;

/**
 * How a TextSlot draws its text: size in pixels, typeface style, line count and centring.
 */
public final class GridParams {
	public boolean centered;
	public float textSize;
	/**
	 * A Typeface style constant, passed to Typeface.defaultFromStyle.
	 */
	public int style;
	public int maxLines;
}
