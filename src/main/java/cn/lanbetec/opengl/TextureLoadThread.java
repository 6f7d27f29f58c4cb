package cn.lanbetec.opengl;

/**
 * Background decode thread. Each of the four serves one queue and hands bitmaps to the render
 * thread for upload.
 */
final class TextureLoadThread extends Thread {
	final RenderState owner;

	public TextureLoadThread(RenderState manager) {
		super("TextureLoad");
		owner = manager;
	}

	// Look for a texture from the texture queue.
	@Override
	public final void run() {
		// Background priority so decoding yields to the UI and render threads.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		ObjectDeque localQueue;
		// secondLoader serves priorityQueue, firstLoader serves secondQueue, and the other two
		// share mainQueue.
		if (owner.secondLoader == this) {
			localQueue = owner.priorityQueue;
		} else if (owner.firstLoader == this) {
			localQueue = owner.secondQueue;
		} else {
			localQueue = owner.mainQueue;
		}
		ObjectDeque finishedQueue = owner.finishedQueue;
		// An interrupt while waiting ends the loop and the thread.
		try {
			while (true) {
				BitmapLoader item;
				// Acquire texture from the queue.
				synchronized (localQueue) {
					// Waits under the queue lock until enqueue adds an item and notifies.
					while ((item = (BitmapLoader) localQueue.removeFirst()) == null) {
						// wait releases the queue lock so enqueue can add and notify.
						localQueue.wait();
					}
				}
				// Texture loads are kept only if some shown item's album index is within 6 of
				// item.order. Thumbnails are kept only if within displayMode of currentIndex.
				// The first match ends the scan.
				if ((item instanceof TextureLoader
						|| item instanceof ThumbnailLoader)
						&& owner.renderView != null && owner.renderView.scene != null
						&& owner.renderView.scene.drawManager != null) {
					// An empty array means no match, so the item is dropped.
					DisplayItem[] items = owner.renderView.scene.drawManager.items;
					boolean found = false;
					long readIndex = item.order;
					for (int i = 0; i < items.length; i++) {
						if (item instanceof TextureLoader) {
							if (items[i].textureLoader != null) {
								long displayIndex = items[i].indexInAlbum;
								// found is rewritten for each shown item; only the break keeps a
								// true result.
								found = Math.abs(readIndex - displayIndex) <= 6;
							} else {
								found = false;
							}
						} else if (item instanceof ThumbnailLoader) {
							if (items[i].bitmapLoader != null) {
								// Measured against the scene's current index, not the shown item:
								// currentIndex 4, order 6 and displayMode 2 give 2, kept.
								long abs = Math.abs(readIndex
										- owner.renderView.scene.currentIndex);
								found = abs <= ImageContainerElement.displayMode;
							} else {
								found = false;
							}
						}
						if (found) {
							break;
						}
					}
					// Skip items that are no longer near a displayed position.
					if (!found) {
						// State 0 lets a later bindTexture queue the item again.
						item.state = 0;
						continue;
					}
				}
				// Decoding happens here, off the GL thread. The upload waits for cleanupReleased
				// on the render thread.
				owner.prepareBitmap(item);
				// Put all processed bitmaps into queue, and check on rendering
				// thread.
				synchronized (finishedQueue) {
					// Under its own lock, since the render thread takes from this queue.
					finishedQueue.addLast(item);
				}
				if (owner.renderView != null) {
					// A frame is asked for so the render thread uploads without waiting for other
					// changes.
					owner.renderView.requestFrame();
				}
			}
		} catch (InterruptedException ex) {
		}
	}
}
