package cn.lanbetec.opengl;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A grid thumbnail: the media provider's thumbnail of the item, cropped to the atlas size.
 */
public final class TextureLoader extends BitmapLoader {
	private final Context context;
	private final TextureAtlas atlas;
	private final MediaItem item;

	public TextureLoader(Context context, TextureAtlas atlas, MediaItem item) {
		this.context = context;
		this.atlas = atlas;
		this.item = item;
	}

	@Override
	protected Bitmap decodeBitmap(GalleryView view) {
		// Videos take their thumbnail by media type.
		Bitmap thumb = DataManager.getThumbnail(context, item.id, item.getMediaType() == 1);
		// No thumbnail yields null, which leaves the loader in state 4.
		return thumb == null ? null : DataManager.centerCrop(thumb, atlas.width, atlas.height);
	}

	/**
	 * Thumbnails share the two threads of the main queue.
	 */
	@Override
	public boolean isReady() {
		// False routes grid thumbnails to the main queue's two threads.
		return false;
	}
}
