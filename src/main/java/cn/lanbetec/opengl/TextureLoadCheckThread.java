/*
 * Runs a background thread that checks every 500 ms for texture loading that has not finished.
 * When the navigator is idle in fullscreen, and the current item's bitmapLoader is unloaded while
 * nothing is pending, it hands off to startFullscreenCheck and ends. Outside fullscreen, it resets
 * the state of the first item whose texture loader is unloaded and asks the GL context to render.
 * An interrupt during sleep ends the thread.
 */
package cn.lanbetec.opengl;

import android.os.Process;
import android.util.Log;

final class TextureLoadCheckThread extends Thread {
    final GalleryDrawManager manager;

    public TextureLoadCheckThread(GalleryDrawManager drawManager) {
        super("TextureLoadCheckThread");
        this.manager = drawManager;
    }

    @Override
    public final void run() {
        // The background priority keeps this polling from competing with the render thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        try {
            while (true) {
                if (this.manager.navigator.isIdle()) {
                    if (this.manager.controller.fullscreenActive) {
                        DisplayItem fullscreenItem = this.manager.controller.getFullscreenItem();
                        if (!this.manager.controller.fullscreenPending) {
                            if (fullscreenItem != null && fullscreenItem.bitmapLoader != null && !fullscreenItem.bitmapLoader.isLoaded()) {
                                // A loader in state 4 is put back to state 0 before the check is
                                // handed off.
                                if (fullscreenItem.bitmapLoader.state == 4) {
                                    fullscreenItem.bitmapLoader.state = 0;
                                }

                                this.manager.controller.startFullscreenCheck();
                                // This break leaves the while loop, so the thread ends after the
                                // handoff.
                                break;
                            }
                        }
                    } else {
                        DisplayItem[] items = this.manager.navigator.getItems();
                        if (items != null) {
                            for (DisplayItem item : items) {
                                // Only the first unloaded item in each pass is handled; the break
                                // below leaves the for loop, not the while loop.
                                if (item.textureLoader != null && !item.textureLoader.isLoaded()) {
                                    Log.e("ImageContainerDrawManager", "TextureLoadCheckThread unload order=" + item.indexInAlbum + "displayItem.mThumbnailImage.mState=" + item.textureLoader.state);
                                    if (item.textureLoader.state == 4) {
                                        item.textureLoader.state = 0;
                                    } else if ((item.textureLoader.state == 2 || item.textureLoader.state == 1) && this.manager.controller.glContext != null) {
                                        if (RenderState.isIdle()) {
                                            item.textureLoader.state = 0;
                                        }
                                    }

                                    if (this.manager.controller.glContext != null) {
                                        this.manager.controller.glContext.requestRender();
                                    }
                                    break;
                                }

                                if (item.textureLoader == null || !item.textureLoader.isLoaded()) {
                                    if (item.textureLoader == null) {
                                        Log.e("ImageContainerDrawManager", "TextureLoadCheckThread mThumbnailImage null order=" + item.indexInAlbum);
                                    }
                                }
                            }
                        }
                    }

                    // A render is requested on every idle pass, whether or not any state changed.
                    if (this.manager.controller.glContext != null) {
                        this.manager.controller.glContext.requestRender();
                    }
                }

                // If the thread is interrupted during this sleep, the catch below ends run.
                sleep(500L);
            }
        } catch (InterruptedException e) {
        }
    }
}
