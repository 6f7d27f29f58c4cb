package cn.com.dralafen;

final class CacheMonitor implements Runnable {
	CacheMonitor(ImageCache imageCache) {
		this.imageCache = imageCache;
	}

	final ImageCache imageCache;

	public final void run() {
		// Wakes every 2 seconds and does nothing else, until it is interrupted.
		while (true) {
			try {
				Thread.sleep(2 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}
	}
}
