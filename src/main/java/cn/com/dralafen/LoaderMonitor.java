/*
 * Sleeps in five-second steps forever; an interrupt is logged and the loop goes on.
 */
package cn.com.dralafen;

final class LoaderMonitor implements Runnable {
	LoaderMonitor(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	final ImageLoader imageLoader;

	public final void run() {
		while (true) {
			try {
				Thread.sleep(5 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
