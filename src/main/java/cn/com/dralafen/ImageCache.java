/*
 * Loads bitmaps by string key and keeps them as soft references in two static maps shared by every
 * instance: an access-ordered primary map of at most 15 entries, and a secondary map that receives
 * its evictions. On a miss in both, getBitmap decodes either a raw resource, when the key parses
 * as an integer, or a JPEG named by the key's hash code, scaled down towards 160 pixels. Creating
 * an instance starts two background threads, one of them through its loader. Static helpers save
 * bitmaps as JPEG and read whole files into bytes.
 */
package cn.com.dralafen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Environment;
import android.os.Handler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.util.ByteArrayBuffer;

public final class ImageCache {

	public static final String cacheDir = Environment.getExternalStorageDirectory().getPath() + "/mygallery/cache";
	public static final String toyImageDir = Environment.getExternalStorageDirectory().getPath() + "/mysource/toyImage";
	public static final String sourceDir = Environment.getExternalStorageDirectory().getPath() + "/mysource";
	public static final String musicDir = Environment.getExternalStorageDirectory().getPath() + "/mysource/music";
	public static final String picDir = Environment.getExternalStorageDirectory().getPath() + "/mysource/mypic";
	public static final String karaokeDir = Environment.getExternalStorageDirectory().getPath() + "/mysource/XinPinKaLaok";
	public static final String songsDir = Environment.getExternalStorageDirectory().getPath() + "/mysource/songs";
	private Context context;
	/**
	 * Values are SoftReference to Bitmap, keyed by url plus 160; every access must synchronize on
	 * the map because it is not thread-safe.
	 */
	private static final HashMap lruCache = new LruMap();
	/**
	 * Package-visible so LruMap can fill it and clear it on eviction.
	 */
	static final ConcurrentHashMap evictedCache = new ConcurrentHashMap(7);
	private static final ConcurrentHashMap pendingCache = new ConcurrentHashMap(7);

	  /**
	   * new Handler() binds to the creating thread's Looper, so an ImageCache must be built on a
	   * thread that has one.
	   */
	  private final Handler handler = new Handler();
	  private final Runnable clearTask = new ClearCacheTask(this);
	  ImageLoader loader = new ImageLoader(this);

	public ImageCache(Context context) {
		this.context = context;
		new Thread(new CacheMonitor(this)).start();
	}

	// Picks a sample size that scales the image down towards 160x160 without going below it.
	private static int calculateSampleSize(Options options) {
		int w = 160;
		int h = 160;
		int originalWidth = options.outWidth;
		int originalHeight = options.outHeight;
		// Integer division gives the larger whole ratio: a 500x300 image gives max(3, 1) = 3, and
		// a 100x100 image gives 0, which becomes 1 (full size).
		int sample = Math.max(originalWidth / w, originalHeight / h);
		if (sample == 0) {
			sample = 1;
		} else if (sample > 1) {
			if (originalWidth > w) {
				if (originalWidth / sample < w) {
					sample--;
				}
			}
			if (sample > 1) {
				if (originalHeight > h) {
					// If the sample would take a side under 160, it steps back by one: for 500x300
					// the width 500/3 = 166 stays, but the height 300/3 = 100 is under 160, so 2
					// is returned.
					if (originalHeight / sample < h) {
						sample--;
					}
				}
			}
		}
		return sample;
	}

	/**
	 * Creates the directory if needed and writes JPEG at quality 80 through a 16 KB buffer,
	 * replacing any file of that name; the File is returned whether or not the write succeeded.
	 */
	public static File saveBitmap(Bitmap bitmap, String filename, String pathName) {

		FileOutputStream fos = null;
		File file = new File(pathName);

		if (!file.exists()) {
			file.mkdirs();
		}

		File fn = new File(pathName + "/" + filename);
		BufferedOutputStream bos = null;
		try {
			fos = new FileOutputStream(fn);
			bos = new BufferedOutputStream(fos, 16384);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		try {
			if (bos != null) {
				bos.close();
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return fn;
	}

	public static void clearCache() {
		lruCache.clear();
		evictedCache.clear();
	}

	/**
	 * A positive len reads exactly that many bytes in a loop, since one read may return fewer;
	 * otherwise it reads one byte at a time until end of stream.
	 */
	private static byte[] readStream(InputStream in, int len) {
		byte[] bb = null;
		try {
			if (len > 0) {
				bb = new byte[len];
				int count = 0;
				while (count < len) {
					int n = in.read(bb, count, len - count);
					count += n;
				}
			} else {
				ByteArrayBuffer buf = new ByteArrayBuffer(1024);

				while (true) {
					int i = in.read();
					if (i == -1) {
						break;
					}
					buf.append(i);
				}
				bb = buf.toByteArray();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bb;
	}

	/**
	 * Decodes cacheDir/<url.hashCode()> at full size, since inSampleSize stays at its default; the
	 * result is null if the file is missing or undecodable, and it is not put in either map.
	 */
	public static Bitmap decodeCachedFile(String url) {
		Bitmap bm = null;
		String str = cacheDir + "/" + url.hashCode();
		File bitmapFile = new File(str);
		boolean exists = bitmapFile.exists();
		if (exists) {
			byte[] bytes = readFileBytes(str);
			if (bytes != null) {
				Options opts = new Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
				opts.inJustDecodeBounds = false;

				bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
			}
		}

		return bm;
	}

	/**
	 * Null when the file is missing or cannot be read; an available() of 0 makes readStream read
	 * to end of stream instead.
	 */
	private static byte[] readFileBytes(String filePath) {
		byte[] bytes = null;
		FileInputStream fis = null;
		File file = new File(filePath);
		if (file.exists()) {
			try {
				fis = new FileInputStream(file);
				bytes = readStream(fis, fis.available());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return bytes;
	}

	public final Bitmap getBitmap(String url) {
		SoftReference ref;
		Bitmap bm = null;
		int px = 160;
		// The key joins the url and the target size, so "abc" becomes "abc160".
		String key = url + px;

		byte[] bytes = null;
		synchronized (lruCache) {
			ref = (SoftReference) lruCache.get(key);
		}
		// A reference whose bitmap was cleared by the collector or recycled is removed, so the
		// lookup falls through to decoding.
		if (ref != null) {
			try {
				bm = (Bitmap) ref.get();
				if (bm != null) {
					if (!bm.isRecycled()) {
						return bm;
					} else {
						lruCache.remove(key);
					}
				} else {
					lruCache.remove(key);
				}
			} catch (NullPointerException ex) {
				lruCache.remove(key);
			}
		}
		synchronized (evictedCache) {
			ref = (SoftReference) evictedCache.get(key);
		}
		if (ref != null) {
			try {
				bm = (Bitmap) ref.get();
				if (bm != null) {
					if (!bm.isRecycled()) {
						return bm;
					} else {
						evictedCache.remove(key);
					}
				} else {
					evictedCache.remove(key);
				}
			} catch (NullPointerException ex) {
				lruCache.remove(key);
			}
		}

		try {
			// An integer url is a raw resource id; any other string throws NumberFormatException
			// and takes the file branch below.
			int id = Integer.parseInt(url);
			InputStream is = context.getResources().openRawResource(id);
			Options opts = new Options();
			opts.inJustDecodeBounds = true;

			// The bounds pass uses up the stream, so the decode reads the resource afresh.
			BitmapFactory.decodeStream(is, null, opts);
			is.close();
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = calculateSampleSize(opts);
			is = context.getResources().openRawResource(id);
			bm = BitmapFactory.decodeStream(is, null, opts);
			is.close();
			// Only bitmaps decoded from resources are stored; the put may push the eldest entry
			// into evictedCache.
			if (bm != null) {
				SoftReference sr = new SoftReference(bm);
				synchronized (lruCache) {
					lruCache.put(key, sr);
				}
			}
		} catch (NumberFormatException nex) {
			boolean exists;
			// A missing file leaves bytes null, so the branch returns null unless the primary map
			// already holds the key.
			String imageUrl = toyImageDir + "/" + url.hashCode() + ".jpg";
			File bitmapFile = new File(imageUrl);
			exists = bitmapFile.exists();
			if (exists) {
				bytes = readFileBytes(imageUrl);
			}

			Bitmap bitmap = null;
			if (bytes != null) {
				Options opts = new Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
				opts.inJustDecodeBounds = false;
				opts.inSampleSize = calculateSampleSize(opts);
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
			}
			// The primary map is checked again after decoding; a live bitmap found there is
			// returned instead of the one just decoded, which is not cached either way.
			synchronized (lruCache) {
				ref = (SoftReference) lruCache.get(key);
			}
			if (ref != null) {
				try {
					bm = (Bitmap) ref.get();
					if (bm != null) {
						if (!bm.isRecycled()) {
							return bm;
						} else {
							lruCache.remove(key);
						}
					} else {
						lruCache.remove(key);
					}
				} catch (NullPointerException ex) {
					lruCache.remove(key);
				}
			} else {
				lruCache.remove(key);
			}

			if (bitmap != null) {
				bm = bitmap;
			} else {
				bm = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bm;
	}

}
