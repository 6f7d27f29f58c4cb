/*
 * Holds a thread pool with one worker and an unbounded queue, so submitted tasks run one at a time
 * in order and CallerRunsPolicy only applies after shutdown; building one also starts a
 * LoaderMonitor thread.
 */
package cn.com.dralafen;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class ImageLoader {
	public ImageLoader(ImageCache imageCache) {
		this.imageCache = imageCache;
		pendingTasks = new ConcurrentHashMap();
		taskQueue = new LinkedBlockingQueue();
		executor = new ThreadPoolExecutor(1, 1, 180L, TimeUnit.SECONDS, taskQueue, new ThreadPoolExecutor.CallerRunsPolicy());
		new Thread(new LoaderMonitor(this)).start();
	}

	private ThreadPoolExecutor executor;
	private ConcurrentHashMap pendingTasks;
	private BlockingQueue taskQueue;
	final ImageCache imageCache;
}
