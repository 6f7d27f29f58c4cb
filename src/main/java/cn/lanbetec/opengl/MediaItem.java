package cn.lanbetec.opengl;

/**
 * One image or video row of the media provider, as DataManager reads it.
 */
public final class MediaItem {
	/**
	 * -1 marks an item not yet read.
	 */
	public long id = -1;
	public String title;
	public String mimeType;
	public double latitude;
	public double longitude;
	public long dateTaken;
	public long dateAdded;
	public long dateModified;
	public String dataPath;
	public String uri;
	public int orientation;
	public int duration;

	/**
	 * Back to the unread state: id -1 and no values.
	 */
	public final void reset() {
		id = -1;
		title = null;
		mimeType = null;
		latitude = 0;
		longitude = 0;
		dateTaken = 0;
		dateAdded = 0;
		dateModified = 0;
		dataPath = null;
		uri = null;
		orientation = 0;
		duration = 0;
	}

	/**
	 * 0 for an image, 1 for a video, read from the mime type.
	 */
	public final int getMediaType() {
		// A null mime type counts as an image; only a "video/" prefix, case-sensitive, makes a
		// video.
		return (mimeType != null && mimeType.startsWith("video/")) ? 1 : 0;
	}
}
