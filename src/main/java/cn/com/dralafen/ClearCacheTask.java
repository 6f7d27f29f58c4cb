/*
 * Runnable that empties both static bitmap caches through ImageCache.clearCache.
 */
package cn.com.dralafen;

final class ClearCacheTask implements Runnable {
	ClearCacheTask(ImageCache imageCache) {
		this.imageCache = imageCache;
	}

	final ImageCache imageCache;

	public final void run() {
		ImageCache.clearCache();
	}
}
