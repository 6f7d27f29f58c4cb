/*
 * Application subclass that owns one ImageCache, built with itself as context, and returns bitmaps
 * from it by path through loadBitmap.
 */
package cn.com.telnedex;

import android.app.Application;
import android.graphics.Bitmap;

import cn.com.dralafen.ImageCache;

public class ApplicationMain extends Application {

	public static int instanceCount = 0;
	private ImageCache imageCache = new ImageCache(this);
	
	public final Bitmap loadBitmap(String path) {
		return imageCache.getBitmap(path);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
