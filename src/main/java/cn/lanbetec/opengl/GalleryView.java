/*
 * GL surface view that draws the gallery scenes only on request and passes key and touch input to
 * the scene's animator. requestFrame allows one render per 10 ms and defers later requests through
 * RenderHandler; index changes, focus changes, texture uploads and loader threads all call it.
 * Each onDrawFrame lets RenderState upload at most one finished texture, then draws the previous
 * scene layer and then the current one. setScene must run before the surface is created, because
 * onSurfaceCreated, onDrawFrame, onKeyDown and onTouchEvent use scene without a null check. The
 * accelerometer listener is registered in onResume and removed in onPause.
 */
package cn.lanbetec.opengl;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import cn.com.telnedex.ApplicationMain;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public final class GalleryView extends GLSurfaceView implements
		SensorEventListener, OnIndexChangedListener, GLSurfaceView.Renderer {

	/**
	 * GL object from the latest onSurfaceCreated; RenderState issues all its texture calls through
	 * it, so those calls belong on the GL thread.
	 */
	public GL11 gl;
	RenderState textureManager;
	ApplicationMain app;

	int viewWidth;
	int viewHeight;

	public SceneManager scene;

    /**
     * Wall-clock time at the start of the last onDrawFrame, used by the requestFrame throttle.
     */
    private long lastFrameTime;
    private long lastDrawTime = 0;
	/**
	 * Seconds since the previous draw, capped at 0.05 by onDrawFrame.
	 */
	float frameDelta = 0f;
	int frameRequested = 0;
	public final int frameInterval = 10;
	private final Handler frameHandler;
	/**
	 * Static, so the throttle is shared by every GalleryView instance.
	 */
	private static long lastRenderTime;

	private SensorManager sensorManager;

	public GalleryView(Context context) {
		super(context);
		this.frameHandler = new RenderHandler(this);
		app = (ApplicationMain) context.getApplicationContext();
		this.setFocusable(true);
		setRenderer(this);
		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		textureManager = new RenderState(this);

	}

	/**
	 * Needs scene to be non-null; empties its scene list and then drops the reference.
	 */
	public final void release() {
		scene.scenes.clear();
		scene = null;
	}

	@Override
	public final void onIndexChanged(int index) {
		requestFrame();
	}

	public final void setScene(SceneManager scene) {
		this.scene = scene;
	}

	// Renders at most once per frame interval; later requests are posted delayed.
	public final synchronized void requestFrame() {
		// Example with the 10 ms interval: if 4 ms have passed since the last frame and 7 ms since
		// the last render, the message is delayed by max(6, 3) = 6 ms. The delay stays positive
		// even when only one of the two gaps has reached 10 ms.
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastRenderTime >= frameInterval
				&& currentTime - lastFrameTime >= frameInterval) {
			requestRender();
			lastRenderTime = System.currentTimeMillis();
		} else {
			// Removing the pending message first folds many early requests into a single delayed
			// one.
			frameHandler
					.removeMessages(RenderHandler.MSG_REQUEST_FRAME);
			frameHandler.sendEmptyMessageDelayed(
					RenderHandler.MSG_REQUEST_FRAME,
					Math.max(frameInterval - (currentTime - lastFrameTime),
							frameInterval - (currentTime - lastRenderTime)));
		}
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	protected final void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	protected final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	public final void onDrawFrame(GL10 glObject) {
		GL11 gl = (GL11) glObject;
		glObject.glClearColor(0, 0, 0, 0);
		
		glObject.glClear(GL11.GL_COLOR_BUFFER_BIT);
		lastFrameTime = System.currentTimeMillis();

		// Deletes textures of collected loaders and uploads one decoded bitmap before anything is
		// drawn, so this frame can already use it.
		textureManager.cleanupReleased();
		long now = SystemClock.uptimeMillis();
		// The cap keeps animations from jumping after a pause. The first frame sees lastDrawTime
		// 0, so it gets 50 ms and frameDelta 0.05.
		long deltaTime = Math.min(50, now - lastDrawTime);
		frameDelta = deltaTime * 1e-3f;
		lastDrawTime = now;
		gl.glClear(GL11.GL_DEPTH_BUFFER_BIT);
		gl.glEnable(GL11.GL_SCISSOR_TEST);
		gl.glScissor(0, 0, getWidth(), getHeight());

		// The previous scene is drawn first so the current scene is drawn over it.
		GlLayer previousScene = scene.getPreviousScene();
		GlLayer currentScene = scene.getCurrentScene();
		if (previousScene != null) {
			previousScene.draw(this, gl);
		}
		if (currentScene != null) {
			currentScene.draw(this, gl);
		}
	}

	@Override
	protected final void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		Log.e("RenderView", "onFocusChanged");
		requestFrame();
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rtn = false;

		if (scene.animator != null) {
			SceneManager owner = scene.animator.sceneManager;
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Back is consumed only when the owner's scene type is 0. In fullscreen it resets
				// the item's scale and offset, drops queued texture loads, lays the container out
				// around currentIndex and centers the camera on that item; otherwise it switches
				// to scene 1.
				if (owner.getSceneType() == 0) {
					if (owner.fullscreenActive) {
						owner.fullscreenActive = false;
						// Sets every queued load back to state 0 so the loader threads stop
						// working on it.
						RenderState.clearAll();
						DisplayItem item = owner.getFullscreenItem();
						item.scale = 1.0F;
						item.offsetY = 0.0F;
						owner.camera.cancelScroll();
						owner.camera.setFullscreen(false);
						ImageContainerElement container = (ImageContainerElement) owner
								.findActiveScene();
						container.layoutWithFocus(owner.currentIndex);
						owner.bottomBar.reset();
						DisplayItem current = container.displayItems[owner.currentIndex];
						if (current != null) {
							owner.camera.centerOnItem(current);
						}
					} else {
						owner.switchScene(1);
					}
					rtn = true;
				}
			} else if (keyCode == KeyEvent.KEYCODE_MENU && !owner.fullscreenActive
					&& !owner.camera.isCentering()) {
				rtn = true;
			}
		}
		return rtn;
	}

	@Override
	public final void onPause() {
		super.onPause();

		sensorManager.unregisterListener(this);
		if (scene != null) {
			scene.refreshScene();
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		Sensor accelerometer = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		if (accelerometer != null) {
			sensorManager.registerListener(this,
					accelerometer, SensorManager.SENSOR_DELAY_UI);
		}
		if (scene != null) {
			scene.consumeSuppress();
		}
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {
	}

	// Processes the new size of the surface.
	@Override
	public final void onSurfaceChanged(GL10 glObject, int width, int height) {
	      // Integer sizes are cast before division, e.g. 480 by 800 gives 0.6 rather than 0.
	      final float ratio = (float) width / height;  

		GL11 gl = (GL11) glObject;
		viewWidth = width;
		viewHeight = height;

		gl.glViewport(0, 0, width, height);

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		GLU.gluPerspective(gl, 45.0f, ratio,  
			     0.1f, 100f);
		// Runs while the projection matrix is still the current matrix mode.
		if (scene != null) {
			scene.onSurfaceChanged();
		}
		// Restores model-view mode so later drawing does not change the projection.
		gl.glMatrixMode(GL10.GL_MODELVIEW);	
		
	}

	// Runs when the surface is created.
	@Override
	public final void onSurfaceCreated(GL10 glObject, EGLConfig config) {
		// Drops the cached ResourceTexture entries, so later lookups build new loaders for the new
		// context.
		textureManager.clearCaches();

		GL11 gl = (GL11) glObject;
		if (this.gl == null) {
			this.gl = gl;
		} else {
			Log.d("RenderView", "GLObject has changed from " + this.gl
					+ " to " + gl);
			this.gl = gl;
		}
		Log.d("RenderView", "onSurfaceCreated ");

		// From here on a frame is drawn only when requestRender is called, which is why all
		// updates go through requestFrame.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		
        gl.glEnable (GL11.GL_DITHER);

		gl.glDisable(GL10.GL_LIGHTING);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
				GL10.GL_REPLACE);

		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		// Texture coordinate arrays are enabled for unit 1 too, which is the unit blendTextures
		// binds its second texture to; unit 0 is left as the active client unit.
		gl.glClientActiveTexture(GL11.GL_TEXTURE1);
		gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glClientActiveTexture(GL11.GL_TEXTURE0);
		
		gl.glEnable(GL11.GL_DEPTH_TEST);
		gl.glDepthFunc(GL11.GL_LEQUAL);

		// Sets a premultiplied-alpha blend function; blending is not switched on here.
		gl.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
		gl.glClearColor(0, 0, 0, 1);
		gl.glClear(GL11.GL_COLOR_BUFFER_BIT);
		// Sets the state of every texture uploaded under the old context back to 0, so the next
		// bind loads it again.
		textureManager.releaseUnused();
		scene.onDrawFrame(gl);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		boolean rtn = false;

		// Touches are handled only while the scene has an animator; otherwise the event is left
		// unconsumed.
		if (scene.animator != null) {
			rtn = scene.animator.onTouchEvent(event);
		}
		return rtn;
	}

}
