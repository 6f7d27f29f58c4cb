package cn.lanbetec.opengl;

import java.util.ArrayList;

/**
 * A media bucket: its id, its name and its items in the order they were read.
 */
public final class Album {
	public long id;
	public String name;
	public boolean imageAlbum;
	public boolean videoAlbum;
	public final ArrayList items = new ArrayList();
	/**
	 * The album's cover, its first item; set by load.
	 */
	public MediaItem thumbnail;

	public final void addItem(MediaItem item) {
		items.add(item);
	}

	public final void load() {
		// Null for an empty album; called after the last addItem, the cover is the first item
		// read.
		thumbnail = items.isEmpty() ? null : (MediaItem) items.get(0);
	}
}
