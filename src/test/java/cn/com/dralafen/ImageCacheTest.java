/*
 * Robolectric tests of the image cache. loadBitmap decodes a drawable by its id string and returns
 * the same bitmap until clearCache. A file saved under a name's hash is sampled down when it is
 * loaded. saveBitmap and decodeCachedFile round-trip a bitmap keyed by a url's hash. LruMap, once
 * it is past its size, moves its least recently used entry into ImageCache.evictedCache.
 */
package cn.com.dralafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import cn.com.telnedex.ApplicationMain;
import cn.gl.gallery.R;

import java.io.File;
import java.lang.ref.SoftReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

	@Test
	public void loadBitmapDecodesCachesAndClears() {
		ApplicationMain app = (ApplicationMain) RuntimeEnvironment.getApplication();
		// Cleared first, so the first load decodes the drawable rather than reusing a bitmap left
		// by another test.
		ImageCache.clearCache();
		String id = String.valueOf(R.drawable.grid_placeholder);
		Bitmap first = app.loadBitmap(id);
		assertNotNull(first);
		assertEquals(32, first.getWidth());
		// The second call returns the same instance, so it was served from the cache.
		assertSame(first, app.loadBitmap(id));

		// A name is read from the toy image folder as <hash>.jpg, sampled down towards 160 px:
		// 800 / 160 gives 5, stepped back to 4 since 400 / 5 falls below 160.
		Bitmap toy = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
		ImageCache.saveBitmap(toy, "toy".hashCode() + ".jpg", ImageCache.toyImageDir);
		Bitmap sampled = app.loadBitmap("toy");
		assertEquals(200, sampled.getWidth());

		// After the clear, the same id decodes again into a new bitmap.
		ImageCache.clearCache();
		assertNotSame(first, app.loadBitmap(id));
	}

	@Test
	public void savedBitmapsDecodeFromTheCacheFolder() {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF336699);
		String url = "http://example.org/a.jpg";
		File file = ImageCache.saveBitmap(bitmap, String.valueOf(url.hashCode()), ImageCache.cacheDir);
		assertTrue(file.length() > 0);
		// The lookup hashes the url the same way the save above named the file; a url that was
		// never saved gives null.
		Bitmap read = ImageCache.decodeCachedFile(url);
		assertEquals(40, read.getWidth());
		assertEquals(30, read.getHeight());
		assertEquals(null, ImageCache.decodeCachedFile("http://example.org/none.jpg"));
		// A folder that can't be made, here under a file, writes nothing and throws nothing.
		assertFalse(ImageCache.saveBitmap(bitmap, "b.jpg", file.getPath()).exists());
	}

	@Test
	public void lruMapMovesItsLeastRecentlyUsedEntryToTheSecondTier() {
		// evictedCache is static, so it is emptied first to count only this map's evictions.
		ImageCache.evictedCache.clear();
		LruMap map = new LruMap();
		for (int i = 0; i < 15; i++) {
			map.put("k" + i, new SoftReference(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		}
		// Reading k0 makes it the most recent entry, so the put of k15, the sixteenth key, evicts
		// k1 instead; the map stays at 15 entries.
		map.get("k0");
		map.put("k15", new SoftReference(null));
		assertEquals(15, map.size());
		assertTrue(map.containsKey("k0"));
		assertFalse(map.containsKey("k1"));
		assertTrue(ImageCache.evictedCache.containsKey("k1"));
		assertEquals(1, ImageCache.evictedCache.size());
	}
}
