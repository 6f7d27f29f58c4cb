/*
 * Loads the device's image and video albums from the media store into one static list and turns
 * them into display items for rendering. loadAlbums queries bucket ids and names for images, then
 * videos, keeping a map from bucket id to album, and fillAlbumItems then adds each image and video
 * row to the album its bucket id maps to, stopping early on an interrupt. The constructor and
 * reloadAlbums replace the shared albums list, which findAlbum, getDisplayItems and
 * getAlbumDisplayItems read. Thumbnail fetching and center cropping are separate static helpers.
 */
package cn.lanbetec.opengl;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video.VideoColumns;
import android.util.Log;

import cn.com.telnedex.ApplicationMain;
import cn.gl.gallery.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public final class DataManager implements OnIndexChangedListener {

	public static final String imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
	public static final String videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString();
	/**
	 * readMediaItem and fillAlbumItems read these columns by index: 0 id through 8 data path, 9
	 * orientation here or duration in videoProjection, and 10 bucket id.
	 */
	public static final String[] imageProjection = new String[] { BaseColumns._ID, MediaColumns.TITLE,
			MediaColumns.MIME_TYPE, ImageColumns.LATITUDE, ImageColumns.LONGITUDE, ImageColumns.DATE_TAKEN,
			ImageColumns.DATE_ADDED, ImageColumns.DATE_MODIFIED, ImageColumns.DATA, ImageColumns.ORIENTATION,
			ImageColumns.BUCKET_ID };
	public static final String[] videoProjection = new String[] { BaseColumns._ID, VideoColumns.TITLE,
			VideoColumns.MIME_TYPE, VideoColumns.LATITUDE, VideoColumns.LONGITUDE, VideoColumns.DATE_TAKEN,
			VideoColumns.DATE_ADDED, VideoColumns.DATE_MODIFIED, VideoColumns.DATA, VideoColumns.DURATION,
			VideoColumns.BUCKET_ID };
	/**
	 * A prefix plus a row id gives an item's content uri, as readMediaItem builds it.
	 */
	public static final String imageUriPrefix = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + '/';
	public static final String videoUriPrefix = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString() + '/';

	private static final DateFormat exifDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
	private static final DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Both album projections put the bucket id at 0 and the display name at 1, the layout
	 * readAlbum reads.
	 */
	public static final String[] albumProjection = { ImageColumns.BUCKET_ID, ImageColumns.BUCKET_DISPLAY_NAME, };
	public static final String[] videoAlbumProjection = { VideoColumns.BUCKET_ID, VideoColumns.BUCKET_DISPLAY_NAME, };

	public static final String cameraDirPath = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
	public static final String downloadDirPath = Environment.getExternalStorageDirectory().toString() + "/download";
	/**
	 * loadAlbums uses the camera hash as the id of the camera album it adds, so a bucket with the
	 * same id is merged into that album.
	 */
	public static final int cameraDirHash = cameraDirPath.toLowerCase().hashCode();
	public static final int downloadDirHash = downloadDirPath.toLowerCase().hashCode();

	/**
	 * Returns null for id -1 without touching the provider. Otherwise the mini-kind thumbnail call
	 * blocks this thread, so a ThumbnailCanceller is started first to cancel the request after
	 * five seconds.
	 */
	public static final Bitmap getThumbnail(Context context, long id, boolean video) {
		Bitmap thumb = null;
		if (id != -1) {
			// Set timeout
			new ThumbnailCanceller(video, context, id).start();

			if (video)
				thumb = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id,
						MediaStore.Video.Thumbnails.MINI_KIND, null);
			else
				thumb = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id,
						MediaStore.Images.Thumbnails.MINI_KIND, null);
		}
		return thumb;
	}

	/**
	 * Draws the centered region of source that has the target's aspect ratio into a new RGB_565
	 * bitmap of newWidth by newHeight, and recycles source, so the caller must not use it
	 * afterwards.
	 */
	public static final Bitmap centerCrop(Bitmap source, int newWidth, int newHeight) {
		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();

		int sourceX = sourceWidth / 2;
		int sourceY = sourceHeight / 2;

		int destLeft = 0;
		int destTop = 0;
		int destRight = sourceWidth;
		int destBottom = sourceHeight;

		// Check scaling
		if (newWidth * sourceHeight < newHeight * sourceWidth) {
			// Image too wide, crop by slicing left/right off.
			int destScaledWidth = newWidth * sourceHeight / newHeight;
			// Example: a 400x200 source cropped to 100x100 gives destScaledWidth 200 and sourceX
			// 200, so destLeft is min(100, 200) = 100 and the region spans 100 to 300; the clamps
			// keep the window inside the source.
			destLeft = Math.max(0, Math.min(sourceX - destScaledWidth / 2, sourceWidth - destScaledWidth));
			destRight = destLeft + destScaledWidth;

		} else {
			// Image too tall, crop by slicing top/bottom off.
			int destScaledHeight;
			// Skips the division when newWidth is zero.
			if (newWidth != 0) {
				destScaledHeight = newHeight * sourceWidth / newWidth;
			} else
				destScaledHeight = newHeight * sourceWidth;
			// Same centering vertically: a 200x400 source cropped to 100x100 gives height 200, top
			// min(100, 200) = 100 and bottom 300.
			destTop = Math.max(0, Math.min(sourceY - destScaledHeight / 2, sourceHeight - destScaledHeight));
			destBottom = destTop + destScaledHeight;
		}

		Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(dest);
		Paint paint = new Paint();
		paint.setDither(true);
		paint.setFilterBitmap(true);

		canvas.drawColor(0x00000000);
		canvas.drawBitmap(source, new Rect(destLeft, destTop, destRight, destBottom), new Rect(0, 0, newWidth,
				newHeight), paint);
		source.recycle();
		return dest;
	}

	/**
	 * Linear search of the shared albums list by id, returning null when no album matches; albums
	 * must already be loaded.
	 */
	public static Album findAlbum(long id) {
		for (int i = 0; i < albums.size(); i++) {
			if (((Album) albums.get(i)).id == id) {
				return (Album) albums.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Shared by every instance; null when the last load threw or was interrupted.
	 */
	public static ArrayList albums;
	Context context;
	
	/**
	 * Loads albums synchronously on the calling thread, replacing any list an earlier instance
	 * loaded.
	 */
	public DataManager(Context c,final ApplicationMain application) {
		this.application = application;
		albums = loadAlbums(c);
		context = c;
	}
	
	private ApplicationMain application;

	/**
	 * Adds each image row, then each video row, to the album whose id matches the row's bucket id,
	 * dropping rows whose bucket has no album. Both queries sort by date taken ascending, so each
	 * kind is appended oldest first. An interrupt returns at once, leaving albums partly filled,
	 * and any exception is swallowed.
	 */
	private static final void fillAlbumItems(Context context,
			ArrayList albums, final HashMap idMap) {
		// Thread.interrupted clears the flag as it tests it, so only the first check after an
		// interrupt sees it.
		if ((albums == null) || (albums.size() == 0)
				|| (Thread.interrupted()))
			return;
		Uri srcImages = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Uri srcVideo = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		ContentResolver cr = context.getContentResolver();

		// Pull in items - may be a big cursor :(
		try {
			// Each cursor is opened just before it is read and closed in its finally, so an early
			// return on interrupt leaves none open.
			Cursor cursor = cr.query(srcImages, imageProjection, null, null,
					"datetaken ASC");

			try {
				if (Thread.interrupted())
					return;
				if (cursor != null && cursor.moveToFirst()) {
					do {
						if (Thread.interrupted())
							return;
						MediaItem item = new MediaItem();
						readMediaItem(item, cursor, imageUriPrefix);
						// Column 10 is the bucket id; boxing it as Long matches the keys
						// loadAlbums stored.
						Album album = (Album) idMap
								.get(Long.valueOf(cursor.getLong(10)));
						if (album != null)
							album.addItem(item);
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
			Cursor videoCursor = cr.query(srcVideo, videoProjection, null, null,
					"datetaken ASC");
			try {
			if (videoCursor != null && videoCursor.moveToFirst()) {
				do {
					if (Thread.interrupted())
						return;
					MediaItem item = new MediaItem();
					item.reset();
					readMediaItem(item, videoCursor, videoUriPrefix);
					Album album = (Album) idMap
							.get(Long.valueOf(videoCursor.getLong(10)));
					if (album != null)
						album.addItem(item);
				} while (videoCursor.moveToNext());
			}
			}finally{
				if (videoCursor != null)
					videoCursor.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 把所需要的媒体信息保存到媒体对象当中
 	 * @param item  MediaItem 媒体对象
	 * @param cursor 保存图片信息    图片id "_id" + 图片说明"title" + 
	 * 图片类型 "mime_type" + 纬度 "latitude" + 经度 "longitude" + 
	 * 图片拍摄时间  "datetaken" + 图片加入时间 "date_added" + 
	 * 图片修改时间 "date_modified" + 图片路径"_data"  +
	 *  图片旋转角度"orientation"（视频为时长"duration"）+ 文件夹id"bucket_id"
	 * @param uriPrefix 图片主路径（主路径+id就可以寻找到具体的图片）
	 */
	private static void readMediaItem(MediaItem item, Cursor cursor,
			String uriPrefix) {
		item.id = cursor.getLong(0);
		item.title = cursor.getString(1);
		item.mimeType = cursor.getString(2);
		item.latitude = cursor.getDouble(3);
		item.longitude = cursor.getDouble(4);
		item.dateTaken = cursor.getLong(5);
		item.dateAdded = cursor.getLong(6);
		item.dateModified = cursor.getLong(7);
		// When the taken date equals the modified date it is scaled by 1000, so 1500 becomes
		// 1500000; otherwise both stay as read.
		if (item.dateTaken == item.dateModified) {
			item.dateTaken *= 1000;
		}
		item.dataPath = cursor.getString(8);
		if (uriPrefix != null) {
			// A null prefix leaves uri unset.
			item.uri = uriPrefix + item.id;
		}
		int mediaType = item.getMediaType();
		int value = cursor.getInt(9);
		// media type 0 is an image, column 9 is then its orientation
		if (mediaType == 0)
			item.orientation = value;
		else
			item.duration = value;
	}

	/**
	 * @param album 相册对象
	 * @param cursor 保存相册信息   id 相册名称
	 */
	private static final void readAlbum(Album album, Cursor cursor) {
		album.id = cursor.getLong(0);
		album.name = cursor.getString(1);
	}

	/**
	 * Returns false when the delete throws or removes no row.
	 */
	public static boolean deleteMedia(MediaItem mediaItem, Context context) {
		ContentResolver cr = context.getContentResolver();
		try {
			Uri uri = Uri.parse(mediaItem.uri);
			// delete returns the count of removed rows, so 0 means nothing matched the uri.
			return cr.delete(uri, null, null) > 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Builds a preview of at most the first three items of each album, in album order, numbering
	 * positionInAlbum from 1. Example: albums of 5 and 2 items give 5 display items with positions
	 * 1, 2, 3, 1, 2. Returns null when albums is null or no album has items.
	 */
	public static DisplayItem[] getDisplayItems() {
		int MAX_ITEMS_DISPLAY = 3;
		Album album;
		DisplayItem[] displayItemArray = null;
		ArrayList holdData = new ArrayList();
		if (albums != null) {
			try {
				for (int i = 0; i < albums.size(); i++) {
					album = (Album) albums.get(i);
					int size = album.items.size();
					// jj counts the items taken from this album and always equals j, so the loop
					// stops after three or at the album's end.
					for (int j = 0, jj = 0; j < size && jj != MAX_ITEMS_DISPLAY; j++) {
						MediaItem mediaItem = (MediaItem) album.items.get(j);
						DisplayItem displayItem = new DisplayItem(mediaItem);
						displayItem.alpha = 1.0f;
						displayItem.albumId = album.id;
						displayItem.positionInAlbum = jj + 1;
						jj++;
						holdData.add(displayItem);
					}
				}
				// An empty holdData leaves the result null rather than a zero-length array.
				if (holdData.size() != 0) {
					displayItemArray = new DisplayItem[holdData.size()];
				}
				for (int i = 0; i < holdData.size(); ++i) {
					displayItemArray[i] = (DisplayItem) holdData.get(i);
				}
				Log.e("DataManager", "list.toArray()"+holdData.size()+"displayItems"+displayItemArray);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.e("DataManager", "sets null");
		}
		return displayItemArray;
	}

	/**
	 * Wraps each item of album in order, numbering indexInAlbum from 0; a null album gives null,
	 * an empty one a zero-length array.
	 */
	public static DisplayItem[] getAlbumDisplayItems(Album album) {
		int size;
		DisplayItem[] displayItems = null;
		try {
			if (album != null) {
				size = album.items.size();
				displayItems = new DisplayItem[size];
				for (int i = 0; i < size; i++) {
					MediaItem mediaItem = (MediaItem) album.items.get(i);
					displayItems[i] = new DisplayItem(mediaItem);
					displayItems[i].alpha = 1.0f;
					displayItems[i].albumId = album.id;
					displayItems[i].indexInAlbum = i;
				}
			}
		} catch (Exception e) {

		}
		return displayItems;
	}

	/**
	 * These monitoring, loading and cache hooks have empty bodies, so calling them changes
	 * nothing.
	 */
	public static void startMonitor() {
	}
	public static void stopMonitor() {
	}
	public static void pauseLoading() {
	}

	public static void resumeLoading() {
	}

	public static void clearCache() {
	}

	/**
	 * On a failed or interrupted load the shared list becomes null.
	 */
	public final void reloadAlbums() {
		albums = loadAlbums(context);
	}

	/**
	 * Index changes are ignored.
	 */
	@Override
	public final void onIndexChanged(int position) {
	}
	
    /**
     * Builds the album list: a camera album first whenever the image query returns rows, then
     * image buckets sorted case-insensitively by name, then video buckets not already present, and
     * finally fillAlbumItems adds the items. Returns null when interrupted or when a query throws.
     */
    private static ArrayList loadAlbums(Context context) {
        HashMap fastmap = new HashMap();
        ArrayList result = new ArrayList();

        // Load image albums
        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
                .appendQueryParameter("distinct","true").build();
        // Both uris carry distinct=true; any duplicate bucket that still comes back is skipped by
        // the fastmap check.
        Uri baseUri2 = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon()
				.appendQueryParameter("distinct","true").build();
        ContentResolver cr = context.getContentResolver();
        try {
            Cursor cursor = cr.query(baseUri, albumProjection, null,null,
                    "upper(" + ImageColumns.BUCKET_DISPLAY_NAME + ") ASC");
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // The camera album gets the camera path hash as id and a localized name, so a
                    // bucket with that id is not added again and its items fill this album.
                    Album camera = new Album();
                    camera.id = cameraDirHash;
                    camera.name = context.getResources().getString(R.string.camera);
                    result.add(camera);
                    fastmap.put(camera.id, camera);

                    do {
                        if (Thread.interrupted())
                            return null;
                        // fastmap keys are boxed Long ids, so each bucket is added once.
                        if (!fastmap.containsKey(cursor.getLong(0))) {
                            Album album = new Album();
                            readAlbum(album, cursor);
                            album.imageAlbum = true;
                            result.add(album);
                            fastmap.put(album.id, album);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            // Opened only after the image cursor is closed, so an interrupt above leaves none open.
            Cursor videoCursor = cr.query(baseUri2, videoAlbumProjection, null,null,
		                    "upper(" + VideoColumns.BUCKET_DISPLAY_NAME + ") ASC");
            try {
				if(videoCursor != null && videoCursor.moveToFirst()){
					do{
						if (Thread.interrupted())
                            return null;
                        // A bucket that already has images stays an image album; only buckets new
                        // here become video albums.
                        if (!fastmap.containsKey(videoCursor.getLong(0))) {
                            Album album = new Album();
                            readAlbum(album, videoCursor);
                            album.videoAlbum = true;
                            result.add(album);
                            fastmap.put(album.id, album);
                        }
					}while(videoCursor.moveToNext());
				}
			} finally {
				if (videoCursor != null) {
					videoCursor.close();
				}
			}

            // Reached only when both album queries finished without an interrupt.
            fillAlbumItems(context, result, fastmap);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception discards the partial list.
            result = null;
        }
        return result;
    }

}
