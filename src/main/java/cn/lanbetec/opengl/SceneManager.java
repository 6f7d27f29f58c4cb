/*
 * Owns the gallery's scenes and the shared camera, scroller, animator and texture objects they
 * draw with. Renderers registered through addScene are looked up by mode and priority.
 * findActiveScene returns the image container of the current scene type, which the scroller, the
 * fullscreen check and showFullscreen cast to ImageContainerElement. switchScene exits the old
 * GlLayer, enters the one from getOrCreateScene and notifies listeners. showFullscreen places the
 * chosen item, queues its bitmap and starts the polling that FullscreenCheckHandler performs.
 * currentIndex is written both here and by ScrollManager.
 */
package cn.lanbetec.opengl;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public final class SceneManager {

	/**
	 * Holds renderers registered through addScene, each at most once; the methods here lock on
	 * this list while reading or changing it.
	 */
	public ArrayList scenes;
	public ArrayList sceneListeners;
	public ScrollManager scroller;
	public ItemAnimator animator;
	public GalleryCamera camera;
	public Context context;
	DataManager dataManager;
	public BottomBar bottomBar;
	public ScrollLayer topBar;
	public long albumId;
	public boolean sceneSwitched;
	public boolean fullscreenActive;
	/**
	 * Position in the active container's displayItems of the fullscreen item. showFullscreen sets
	 * it, switchScene zeroes it, and ScrollManager.scrollBy recomputes it from the scroll offset.
	 */
	public int currentIndex;
	public GalleryDrawManager drawManager;
	GalleryView glContext;
	ImageContainerDrawables textureCache;
	boolean surfaceReady;
	private GlLayer currentScene;
	private GlLayer previousScene;
	private GlLayer listScene;
	private GlLayer gridScene;
	private GlLayer folderScene;
	/**
	 * This is the type that findActiveScene compares with renderer modes; the constructor leaves
	 * it at 1, the folder scene.
	 */
	private int sceneType;
	private boolean suppressNext;
	/**
	 * Stays true while FullscreenCheckHandler is still polling for the fullscreen bitmap;
	 * retryCount counts the failed polls.
	 */
	boolean fullscreenPending;
	int retryCount;
	private final int maxRetries = 20;
	/**
	 * Created during field initialisation, before the constructor body runs; a Handler built with
	 * no arguments delivers messages on the Looper of the constructing thread.
	 */
	public Handler handler = new FullscreenCheckHandler(this);

	public SceneManager(GalleryView view, DataManager dataManager, Context context) {
		scenes = new ArrayList();
		sceneListeners = new ArrayList();
		surfaceReady = false;
		fullscreenPending = false;
		retryCount = 0;
		sceneType = -1;
		glContext = view;
		this.dataManager = dataManager;
		this.context = context;
		sceneType = 1;
		if (bottomBar == null) {
			bottomBar = new BottomBar(sceneType);
		}

		if (topBar == null) {
			topBar = new ScrollLayer(sceneType,this);
		}

		// The bars and context must already be set here, because the SpecialFolderScene created
		// next reads them, adds a bar button and registers its container through addScene.
		addScene(bottomBar);
		currentScene = getOrCreateScene(1);
		// Creation order matters: the scroller reads context and camera, the animator takes the
		// scroller, and drawManager takes camera, textureCache and scroller.
		camera = new GalleryCamera(view);
		scroller = new ScrollManager(this, camera);
		animator = new ItemAnimator(context, scroller, this);
		textureCache = new ImageContainerDrawables(view);
		drawManager = new GalleryDrawManager(context, camera, textureCache,
				scroller, this);
	}

	public final void setView(GalleryView view) {
		glContext = view;
	}

	public final void setDataManager(DataManager dataManager) {
		this.dataManager = dataManager;
	}

	public final int getSceneType() {
		return sceneType;
	}

	/**
	 * Types 0 and 1 build their layer on first use and return the same instance afterwards; any
	 * other type except 2 returns null, and callers treat that as no switch.
	 */
	public final GlLayer getOrCreateScene(int type) {
		GlLayer glLayer;
		switch (type) {
		case 0:
			if (listScene == null) {
				glLayer = new GalleryScene(this);
				listScene = glLayer;
				break;
			}
			glLayer = listScene;
			break;
		case 2:
			if (gridScene != null) {
				glLayer = gridScene;
				break;
			}
			// without a grid scene the folder scene is used
		case 1:
			if (folderScene == null) {
				glLayer = new SpecialFolderScene(this);
				folderScene = glLayer;
			} else {
				glLayer = folderScene;
			}
			break;
		default:
			glLayer = null;
			break;
		}
		return glLayer;
	}

	/**
	 * Renders, in registration order and under the list lock, every registered renderer whose
	 * getMode equals type.
	 */
	public final void updateScenesOfType(int type, GalleryView view, GL11 gl) {
		synchronized (scenes) {
			for (int i = 0; i < scenes.size(); i++) {
				GlRenderer glHandler = (GlRenderer) scenes.get(i);
				if (glHandler.getMode() == type) {
					glHandler.render(view, gl);
				}
			}
		}
	}

	public final void addScene(GlRenderer glHandler) {
		synchronized (scenes) {
			// Duplicates are detected by identity, so registering the same renderer again leaves
			// the list unchanged.
			for (int i = 0; i < scenes.size(); i++) {
				if (scenes.get(i) == glHandler) {
					return;
				}
			}
			Log.e("SceneManager", "element scene type" + glHandler.getMode()
					+ "element type" + glHandler.getPriority());
			scenes.add(glHandler);
		}
	}

	public final void addSceneListener(OnIndexChangedListener changedListener) {
		synchronized (sceneListeners) {
			for (int i = 0; i < sceneListeners.size(); i++) {
				if (sceneListeners.get(i) == changedListener) {
					return;
				}
			}
			sceneListeners.add(changedListener);
		}
	}

	/**
	 * The call is ignored while fullscreen is already active. currentIndex keeps its old value if
	 * displayItem is not in the active container.
	 */
	public final void showFullscreen(DisplayItem displayItem) {
		if (!fullscreenActive) {
			fullscreenActive = true;
			RenderState.clearAll();
			scroller.resetScrollPosition();
			camera.stopDynamicChange();
			camera.setFullscreen(true);
			ImageContainerElement imageGridElement = (ImageContainerElement) findActiveScene();
			DisplayItem displayItems[] = imageGridElement.displayItems;
			for (int i = 0; i < displayItems.length; i++) {
				if (displayItems[i] == displayItem) {
					currentIndex = i;
					break;
				}
			}

			// The target is copied into position before layout. Afterwards it is copied back, so
			// the target ends up equal to position as it stands after layoutItems and
			// refreshItems.
			displayItem.position.x = displayItem.targetPosition.x;
			displayItem.position.y = displayItem.targetPosition.y;
			displayItem.position.z = displayItem.targetPosition.z;
			imageGridElement.layoutItems(currentIndex);
			fullscreenPending = true;
			BitmapLoader bitmapLoader = displayItem.getBitmapLoader(context);
			glContext.textureManager.enqueue(bitmapLoader, true);
			scroller.refreshItems();
			displayItem.targetPosition.x = displayItem.position.x;
			displayItem.targetPosition.y = displayItem.position.y;
			displayItem.targetPosition.z = displayItem.position.z;
			glContext.requestRender();
			startFullscreenCheck();
			// each fullscreen item takes one screen width plus a 50 pixel gap
			int j = ContextHelper.screenWidth * currentIndex;
			int k;
			if (currentIndex!= 0)
			{
				k = currentIndex * 50;
			} else
			{
				k = 0;
			}
			scroller.scrolledLength = j + k;
			Log.e("SceneManager", "mScroller.mScrolledLength:" + scroller.scrolledLength);
		}
	}

	public final void onDrawFrame(GL10 gl) {
		// Releases textures queued for release and empties the class-level cache of
		// ImageContainerDrawables. It then loads textures through this manager's instance before
		// the current scene's init. The GL10 must also implement GL11.
		glContext.textureManager.cleanupReleased();
		
		ImageContainerDrawables.textureCache.clear();
		textureCache.loadTextures(glContext, (GL11) gl);
		if (currentScene != null)
			currentScene.init();
	}

	public final GlLayer getCurrentScene() {
		return currentScene;
	}

	public final void switchScene(int i) {
		// The bar modes, index reset and fullscreen-check cancellation happen even when the type
		// does not change.
		bottomBar.mode = i;
		topBar.mode = i;
		currentIndex = 0;
		handler.removeMessages(0);
		fullscreenPending = false;
		retryCount = 0;
		sceneSwitched = true;
		if (sceneType == i)
			return;
		// sceneType changes before the layer is looked up. If getOrCreateScene returns null, the
		// type stays changed but the current scene, scroller and listeners are left as they were.
		sceneType = i;

		if (currentScene == null) {
			currentScene = getOrCreateScene(i);
			if (currentScene == null)
				return;
			currentScene.enter();
		} else {
			// The old scene exits before the new one enters, and the old one is kept as
			// previousScene.
			currentScene.exit();
			GlLayer glLayer = getOrCreateScene(i);
			if (glLayer == null) {
				return;
			} else {
				glLayer.enter();
				previousScene = currentScene;
				currentScene = glLayer;
			}
		}
		scroller.refreshItems();
		synchronized (sceneListeners) {
			for (int j = 0; j < sceneListeners.size(); j++) {
				((OnIndexChangedListener) sceneListeners.get(j)).onIndexChanged(i);
			}

		}
	}

	public final GlLayer getPreviousScene() {
		return previousScene;
	}

	/**
	 * Returns the first renderer, in registration order, that has priority 3 and the current scene
	 * type as its mode, or null.
	 */
	public final GlRenderer findActiveScene() {
		synchronized (scenes) {
			for (int i = 0; i < scenes.size(); i++) {
				GlRenderer curScene = (GlRenderer) scenes.get(i);
				// priority 3 marks the scene's image container
				if (curScene.getPriority() == 3 && curScene.getMode() == sceneType) {
					return curScene;
				}
			}
		}
		return null;
	}

	public final void onSurfaceChanged() {
		Log.d("SceneManager", "onSurfaceChanged");
		// A current scene is required; release runs before onSurfaceChanged.
		currentScene.release();
		currentScene.onSurfaceChanged();
	}

	public final void refreshScene() {
	}

	/**
	 * A set suppressNext swallows exactly one call, and later calls reach refreshScene.
	 */
	public final void consumeSuppress() {
		if (suppressNext) {
			suppressNext = false;
		} else
			refreshScene();
	}

	/**
	 * The result is null when there is no active container or it has no items. Otherwise
	 * currentIndex must lie within displayItems.
	 */
	public final DisplayItem getFullscreenItem() {
		ImageContainerElement element = (ImageContainerElement) findActiveScene();
		if (element == null || element.displayItems == null)
			return null;
		else
			return element.displayItems[currentIndex];
	}

	/**
	 * The first poll comes after 100 ms, then FullscreenCheckHandler retries itself every 200 ms.
	 */
	public final void startFullscreenCheck() {
		fullscreenPending = true;
		retryCount = 0;
		handler.sendEmptyMessageDelayed(0, 100L);
	}
	
}
