package cn.lanbetec.opengl;

/**
 * The size that grid thumbnails are cropped to.
 */
public final class TextureAtlas {
	public int width;
	/**
	 * In pixels; passed to centerCrop as the crop size.
	 */
	public int height;
}
