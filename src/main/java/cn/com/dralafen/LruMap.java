/*
 * Access-ordered LinkedHashMap of soft bitmap references capped at 15 entries; reads refresh an
 * entry too, so the least recently used one leaves first.
 */
package cn.com.dralafen;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

final class LruMap extends LinkedHashMap {
	LruMap() {
		super(7, 0.75F, true);
	}

	// Evicted entries are moved into the secondary cache, which is emptied once it holds 15 entries.
	protected final boolean removeEldestEntry(Map.Entry eldest) {
		boolean removed = false;
		// Called after each put, so the 16th entry pushes out the eldest.
		if (size() > 15) {
			removed = true;
			if (ImageCache.evictedCache.size() == 15) {
				synchronized (ImageCache.evictedCache) {
					for (Object obj : ImageCache.evictedCache.keySet()) {

						SoftReference ref = (SoftReference) ImageCache.evictedCache.get(obj);
						if (ref != null) {
							Bitmap bmp = (Bitmap) ref.get();
							if (bmp != null) {
								// A recycled bitmap fails the isRecycled check in getBitmap, so
								// its key is decoded again.
								bmp.recycle();
							}
						}
					}
					if (ImageCache.evictedCache.size() != 0) {
						ImageCache.evictedCache.clear();
					}
				}
			}
			ImageCache.evictedCache.put(eldest.getKey(), new SoftReference(((SoftReference) eldest.getValue()).get()));
		}
		return removed;
	}
}
