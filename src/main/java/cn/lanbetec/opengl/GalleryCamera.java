/*
 * Holds the eye, look-at and up vectors that the draw manager passes to gluLookAt each frame, and
 * drives their animations. scrollEye moves eyeX and eyeZ within limits that setFullscreen
 * switches. Item animations are queued on a CameraHandler that calls back into centerItem and
 * zoomIn and re-posts until each chain finishes; the stop and cancel methods remove queued
 * messages by code. Static helpers project through the current GL matrices to turn screen sizes
 * into z distances and screen points into world points, sharing a modelview matrix that is read
 * once and cached.
 */
package cn.lanbetec.opengl;

import android.opengl.GLU;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import javax.microedition.khronos.opengles.GL11;

public final class GalleryCamera {

    /**
     * Read from GL by whichever of computeFitZoom or unprojectPoint runs first, then reused by
     * both for every later call.
     */
    static float[] modelViewMatrix = new float[16];
    /**
     * Overwritten by each computeFitZoom call; computeItemZoom uses whatever value the last call
     * left.
     */
    static float pixelScale = 9.2698F;
    static boolean matrixLoaded = false;
    /**
     * defaultEyeZ and nearEyeZ are the two minEyeZ limits that setFullscreen chooses between.
     */
    public final float defaultEyeZ = 6.2F;
    public final float nearEyeZ = 4F;
    public float fov;
    public float baseSize;
    public float ratio;
    public Handler handler;
    public int height;
    public int scroll;
    public float scrollOffset;
    public float scale;
    public float scrollSensitivity;
    public int width;
    private int dragX;
    private int dragY;
    public int lastIndex;
    public float minEyeZ;
    public float speedScale;
    GalleryView glView;
    public float eyeX;
    public float eyeY;
    public float eyeZ;
    public float lookAtX;
    public float lookAtY;
    public float lookAtZ;
    public float upX;
    public float upY;
    public float upZ;
    
    public float minStep;
    public float maxEyeX;
	public float minEyeX;
	
    private float lastEyeX;
    private float lastEyeY;
    private float lastEyeZ;
    private float lastLookAtX;
    private float lastLookAtY;
    private float lastLookAtZ;
    
    private float halfFovTan;
    private float tilt;

    public boolean animating;

    /**
     * Set by scrollInEdge and cleared by CameraHandler when the offset is used up, or by
     * cancelScroll; the scroll chain re-posts only while it is true.
     */
    boolean scrollPending;

    public GalleryCamera(GalleryView view) {
        animating = false;
        minEyeX = -2.60F;
        maxEyeX = 2.60F;
        minEyeZ = 6.20F;
        scrollSensitivity = 128F;
        // Handler's no-argument constructor binds to the Looper of the current thread, so the
        // camera must be built on a thread that has a Looper, and every animation step runs there.
        handler = new CameraHandler(this); 
        glView = view;

        tilt = 0.0F;
        eyeX = 0.0F;
        eyeY = 0.0F;
        eyeZ = 8.0F;
        lookAtX = 0.0F;
        lookAtY = 0.0F;
        lookAtZ = 0.0F;
        upX = 0.0F;
        upY = 1.0F;
        upZ = 0.0F;
        lastEyeX = 0.0F;
        lastEyeY = 0.0F;
        lastEyeZ = 0.0F;
        lastLookAtX = 0.0F;
        lastLookAtY = 0.0F;
        lastLookAtZ = 0.0F;
        // atan2(0, 8) is 0, so fov and halfFovTan both start at 0.
        float fov1 = 2.0F * (float)Math.toDegrees(Math.atan2(0.0D, 8.0D));
        scroll = 0;
        lastIndex = 0;
        dragX = 0;
        dragY = 0;
        speedScale = 1.0F;
        ratio = 0.6666667F;
        halfFovTan = (float)Math.tan(Math.toRadians(0.5F * fov1));
        width = 128;
        height = 128;
        baseSize = width;
        minStep = 0.0078125F;
        fov = fov1;

        scale = 1.0F;
        scrollOffset = 0.0F;
    }

    /**
     * Measures the pixel span of one world unit at the origin by projecting x = -0.5 and x = 0.5,
     * and scales it by 8/128 into pixelScale. For example, a 200 px span gives pixelScale 12.5.
     * Content at least as wide as tall on an 800 px wide screen then gives zoom = 8 - 128 x 12.5 /
     * 800 = 6. Only the content's width-to-height ratio matters. Tall content still wider than the
     * screen aspect uses that ratio against screen width; otherwise the height is fitted. Needs a
     * current GL context.
     */
    public static float computeFitZoom(float contentWidth, float contentHeight, float screenAspect, GL11 gl11)
    {
        float projectionMatrix[] = new float[16];
        int viewport[] = new int[4];
        if(!matrixLoaded)
        {
            gl11.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, modelViewMatrix, 0);
            matrixLoaded = true;
        }
        gl11.glGetFloatv(GL11.GL_PROJECTION_MATRIX, projectionMatrix, 0);
        gl11.glGetIntegerv(GL11.GL_VIEWPORT, viewport, 0);
        float leftPoint[] = new float[4];
        float rightPoint[] = new float[4];
        GLU.gluProject(-0.5F, 0.0F, 0.0F, modelViewMatrix, 0, projectionMatrix, 0, viewport, 0, leftPoint, 0);
        GLU.gluProject(0.5F, 0.0F, 0.0F, modelViewMatrix, 0, projectionMatrix, 0, viewport, 0, rightPoint, 0);
        pixelScale = Math.abs(leftPoint[0] - rightPoint[0]) * 8.0F / 128F;
        float zoom;
        if(contentWidth >= contentHeight)
		{
			zoom = 8.0F - 128F * pixelScale / ContextHelper.screenWidth;
		} else
        if(contentWidth / contentHeight - screenAspect > 0.01D)
        {
            zoom = 8.0F - 128F * (contentWidth / contentHeight) * pixelScale / ContextHelper.screenWidth;
        } else
        {
            zoom = 8.0F - 128F * pixelScale / ContextHelper.screenHeight;
        }
        return zoom;
    }

    /**
     * Inverts the fit-zoom relation. For example, z 6 with pixelScale 12.5 gives 12.5 x 128 / (8 -
     * 6) = 800. A z of exactly 8 makes the divisor 0.
     */
    public static float computeItemZoom(DisplayItem displayItem)
    {
        float closeZ = displayItem.targetPosition.z;
        float toScreenAspect = displayItem.contentAspect;
        float itemZ;
        // contentAspect is set in drawAll; only aspects at most 1 that still exceed the screen
        // aspect take the width-based branch.
        if(!(toScreenAspect > 1.0F) && toScreenAspect - ContextHelper.screenWidth / ContextHelper.screenHeight > 0.01D)
        {
            itemZ = toScreenAspect * 128F * pixelScale / -(closeZ - 8.0F);
        } else
        {
            itemZ = pixelScale * 128F / -(closeZ - 8.0F);
        }
        return itemZ;
    }

    /**
     * Treats v.x and v.y as window coordinates and v.z as a distance along -z. It projects (0, 0,
     * -v.z) to get that distance's window depth, unprojects (v.x, v.y, depth), divides by w and
     * negates x. A new Vector3 is returned and v is left unchanged. drawItem uses only x and y and
     * translates by -x, which undoes the negation.
     */
    public static Vector3 unprojectPoint(Vector3 v, GL11 gl)
    {
        float projectionMatrix[] = new float[16];
        float point[] = {
            v.x, v.y, v.z, 1.0F
        };
        float unprojected[] = new float[4];
        int viewport[] = new int[4];
        if(!matrixLoaded)
        {
            gl.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, modelViewMatrix, 0);
            matrixLoaded = true;
        }
        gl.glGetFloatv(GL11.GL_PROJECTION_MATRIX, projectionMatrix, 0);
        gl.glGetIntegerv(GL11.GL_VIEWPORT, viewport, 0);
        float eyePoint[] = new float[4];
        float clipPoint[] = new float[4];
        Matrix.multiplyMV(eyePoint, 0, modelViewMatrix, 0, point, 0);
        Matrix.multiplyMV(clipPoint, 0, projectionMatrix, 0, eyePoint, 0);
        clipPoint[0] = clipPoint[0] / clipPoint[3];
        clipPoint[1] = clipPoint[1] / clipPoint[3];
        clipPoint[2] = clipPoint[2] / clipPoint[3];
        float windowPoint[] = new float[4];
        // window depth of the item's z, used to unproject its screen x/y
       	GLU.gluProject(0.0F, 0.0F, -v.z, modelViewMatrix, 0, projectionMatrix, 0, viewport, 0, windowPoint, 0);
        GLU.gluUnProject(v.x, v.y, windowPoint[2], modelViewMatrix, 0, projectionMatrix, 0, viewport, 0, unprojected, 0);
        unprojected[0] /= unprojected[3];
        unprojected[1] /= unprojected[3];
        unprojected[2] /= unprojected[3];
        Vector3 vector3 = new Vector3();
        vector3.x = -unprojected[0];
        vector3.y = unprojected[1];
        vector3.z = unprojected[2];
        return vector3;
    }

    /**
     * Picks the step's sign from the side of the target that value is on. For example, value 5,
     * target 3 and interval 0.5 give 4.5, while value 2.8 gives 3 (clamped). A value equal to the
     * target stays put. With interval 0 and value below the target, the zero step reaches
     * stepToward's negative branch, which returns Float.MAX_VALUE.
     */
    static float moveToward(float value, float intervalPosition, float interVal)
    {
        if(value >= intervalPosition)
            interVal = -interVal;
        return stepToward(value, intervalPosition, interVal);
    }

    /**
     * Moves value by interVal without passing intervalPosition; returns Float.MAX_VALUE
     * when value already lies beyond it.
     */
    private static float stepToward(float value, float intervalPosition, float interVal)
    {
        float next;
        if(interVal > 0.0F)
        {
            if(value > intervalPosition)
            {
            	Log.e("ImageContainerCamera","changeValue animateX>end"+value+" "+intervalPosition);
                return Float.MAX_VALUE;
            }
            next = value + interVal;
            if(next > intervalPosition)
                return intervalPosition;
        } else
        {
            if(value < intervalPosition)
            {
            	Log.e("ImageContainerCamera","changeValue animateX<end"+value+" "+intervalPosition);
                return Float.MAX_VALUE;
            }
            next = value + interVal;
            if(next < intervalPosition)
                return intervalPosition;
        }
        return next;
    }

    /**
     * Moves the eye by moveX / scrollSensitivity. With sensitivity 128, moveX -64 lowers eyeX by
     * 0.5 (floored at minEyeX) and, while eyeZ is above minEyeZ, lowers eyeZ by 0.5 (floored at
     * minEyeZ). A positive moveX also lowers eyeZ, so both directions bring the eye toward
     * minEyeZ. A negative move applies only while eyeX <= 0 and a positive one only while eyeX >=
     * 0. eyeZ changes only while it lies in [minEyeZ, 8].
     */
    public final void scrollEye(float moveX)
    {
    	if(moveX<0f)
    	{
        	if( eyeX  > 0){
        		Log.e("ImageContainerCamera","error1 mEyeX"+eyeX);
        	}else{
            	eyeX+=1f *moveX/(scrollSensitivity);
            	if(eyeX<minEyeX) 
            		eyeX = minEyeX;
            	if(eyeZ < minEyeZ || eyeZ > 8f){
            		Log.e("ImageContainerCamera","error1 mEyeX"+eyeX);
            	}else{
	            	if(eyeZ > minEyeZ){
		            	eyeZ+=1f *moveX/(scrollSensitivity);
		            	if(eyeZ<minEyeZ) 
		            		eyeZ = minEyeZ;
	            	}
            	}
        	}
    	}else{
        	if( eyeX  < 0){
        		Log.e("ImageContainerCamera","error2 mEyeX"+eyeX);
        	}else{
            	eyeX+=1f *moveX/(scrollSensitivity);
            	if(eyeX>maxEyeX)
            		eyeX = maxEyeX;
            	if(eyeZ < minEyeZ || eyeZ > 8f){
            		Log.e("ImageContainerCamera","error1 mEyeX"+eyeX);
            	}else{
            		if(eyeZ > minEyeZ){
                    	eyeZ-=1f *moveX/(scrollSensitivity);
                    	if(eyeZ < minEyeZ) 
                    		eyeZ = minEyeZ;
                	}
            	}
        	}
    	}
    }

	/**
     * Switches the eye limit and scroll sensitivity between fullscreen and grid mode.
     */
    public final void setFullscreen(boolean isFullscreen){
		if(isFullscreen){
			minEyeZ = nearEyeZ;
			// In fullscreen, a drag across the full screen width moves eyeX by 1.
			scrollSensitivity = ContextHelper.screenWidth;
		}else{
			scrollSensitivity = 128F;
			minEyeZ = defaultEyeZ;
		}
	}

    /**
     * Starts the batch chain at once. Unlike centerOnItem and scrollInEdge, it does not first
     * remove a pending message of its kind.
     */
    public final void dynamicChangeValues(DisplayItem[] allDisplayItems){
    	Message msg = Message.obtain();
    	msg.obj = allDisplayItems;
    	msg.what = MESSAGE_DYNAMIC_CHANGE_VALUES;
    	handler.sendMessage(msg);
    	Log.e("ImageContainerCamera", "dynamicChangeValueAndCallRender");
    }
    
    public final void stopDynamicChange(){
    	// Only the queued next step is dropped; positions already reached stay as they are.
    	handler.removeMessages(MESSAGE_DYNAMIC_CHANGE_VALUES);
    }
    /**
     * Starts animating the item toward its target point.
     */
    public final void centerOnItem(DisplayItem displayItem){
    	Message msg = Message.obtain();
    	msg.obj = displayItem;
    	msg.what = MESSAGE_CENTER;
    	// Removing any pending message first keeps one centering chain per camera, so the newly
    	// passed item takes over.
    	handler.removeMessages(MESSAGE_CENTER);
    	handler.sendMessage(msg);
    }
    
    public final void scrollInEdge(DisplayItem displayItem){
    	Message msg = Message.obtain();
    	msg.obj = displayItem;
    	msg.what = MESSAGE_SCROLLINEDGE;
    	// Set before posting so that the first step handled already sees it true.
    	scrollPending = true;
    	handler.removeMessages(MESSAGE_SCROLLINEDGE);
    	handler.sendMessage(msg);
    }
    
    public final boolean isCentering() {
        // Stays true until the item arrives, because centerItem keeps a step queued while
        // needsUpdate is set.
        return handler.hasMessages(MESSAGE_CENTER);
    }
    
    /**
     * Animate camera To Home position
     */
    public final void animateHome()
    {
        // Blocks the calling thread until the eye reaches (0, 8). eyeX is clamped onto 0, but eyeZ
        // can overshoot 8 for one tick before being set to 8, e.g. 7.9 -> 8.1 -> 8. Clearing
        // animating, as stopAnimating does, also ends the loop.
        animating = true;
        long longLastTime = System.currentTimeMillis();

        Log.e("ImageContainerCamera", "updateInterval10xInterval0.2zInterval0.2mEyeX"+eyeX+"mEyeZ"+eyeZ);
        // busy-waits, stepping the eye back to (0, 8) about every 10 ms
        while(animating)
        {
        	long longCurrentTime = System.currentTimeMillis();
        	// Continues to the next step only after more than 10 ms have passed; otherwise it
        	// spins.
        	if(longCurrentTime - longLastTime - 10L <= 0L)
                	continue;
        	
        	if(eyeX > 0f){
        		eyeX -= 0.2f;
        		if(eyeX < 0f){
        			eyeX = 0f;
        		}
        	}else{
        		eyeX += 0.2f;
        		if(eyeX > 0f){
        			eyeX = 0f;
        		}
        	}
        	if(eyeZ < 8f){
        		eyeZ += 0.2f;
        	}else{
        		eyeZ = 8f;
        	}
        	
            glView.requestFrame();
            if(eyeX == 0f && eyeZ == 8f){
            	animating = false;
            	break;
            }
        	longLastTime = longCurrentTime;
        }
    }
    
    /**
     * Codes dispatched by CameraHandler's switch and used with removeMessages to stop each chain.
     */
    static final int MESSAGE_DYNAMIC_CHANGE_VALUES = 0;
    static final int MESSAGE_CENTER = 1;
    static final int MESSAGE_ZOOMIN = 2;
    static final int MESSAGE_SCROLLINEDGE = 3;
    
	/**
	 * One 20 ms step moving targetPosition toward endPosition. The step
	 * is 1/30 of the distance from position, or the whole gap when it is 0.1 or less. A failed
	 * axis is logged and left unchanged, so the target is never met and the item keeps
	 * rescheduling.
	 */
	protected final void centerItem(DisplayItem displayItem) {
		float xAnimatePosition = displayItem.targetPosition.x;
		float yAnimatePosition = displayItem.targetPosition.y;
		float zAnimatePosition = displayItem.targetPosition.z;
		float endCorrdinateX = displayItem.endPosition.x;
		float endCorrdinateY = displayItem.endPosition.y;
		float endCorrdinateZ = displayItem.endPosition.z;
		float step = 30f;
		float xInterval = Math.abs(endCorrdinateX - displayItem.position.x)> 0.1?Math.abs(endCorrdinateX - displayItem.position.x)/step:Math.abs(endCorrdinateX - displayItem.position.x);
		float yInterval = Math.abs(endCorrdinateY - displayItem.position.y)> 0.1?Math.abs(endCorrdinateY - displayItem.position.y)/step:Math.abs(endCorrdinateY - displayItem.position.y);
    	float zInterval = Math.abs(endCorrdinateZ - displayItem.position.z)> 0.1?Math.abs(endCorrdinateZ - displayItem.position.z)/step:Math.abs(endCorrdinateZ - displayItem.position.z);
        xAnimatePosition = moveToward(xAnimatePosition,  endCorrdinateX,  xInterval);
     
        if( xAnimatePosition == Float.MAX_VALUE) 
        	{
        	Log.e("ImageContainerCamera", "error x :"+displayItem.targetPosition+"   "+displayItem.endPosition+" "+displayItem.position);
        	}
        else{
        	displayItem.targetPosition.x = xAnimatePosition;
        }
        float movedY = moveToward(yAnimatePosition,  endCorrdinateY,  yInterval);
        if(movedY == Float.MAX_VALUE) Log.e("ImageContainerCamera", "error y animatedPositionY:"+yAnimatePosition+"   mTargetPointY="+endCorrdinateY+" mBeginPoint="+displayItem.position+" yInterval="+yInterval);
        else{
        	displayItem.targetPosition.y = movedY;
        }
        zAnimatePosition = moveToward(zAnimatePosition,  endCorrdinateZ,  zInterval);
        if(zAnimatePosition != Float.MAX_VALUE){
        	displayItem.targetPosition.z = zAnimatePosition;
        }
        
		// Reachable with exact equality because moveToward returns the end coordinate itself on
		// the last step; the scene animator is told once needsUpdate is cleared.
		if(displayItem.targetPosition.x == displayItem.endPosition.x && displayItem.targetPosition.y == displayItem.endPosition.y && displayItem.targetPosition.z == displayItem.endPosition.z){
			displayItem.needsUpdate = false;
			if(glView.scene != null && glView.scene.animator != null)
				glView.scene.animator.onCentered();
			Log.e("ImageContainerCamera", "centerCamera FINISHED displayItem.mTargetPoint"+displayItem.endPosition);
		}
		glView.requestFrame();
		if(displayItem.needsUpdate){
			Message msg = Message.obtain();
			msg.obj = displayItem;
			msg.what = MESSAGE_CENTER;
			handler.sendMessageDelayed(msg, 20);
		}
	}
	
	public final void zoomIn() {
		// Each step adds 15/scrollSensitivity and posts again with no delay. At sensitivity 128
		// the step is 0.1171875, so going from 8 to 80 takes 615 steps. Once eyeZ is 80 or more it
		// is set to 80 and no further message is sent.
		if(eyeZ < 80f){
			eyeZ += 15f/scrollSensitivity;
			
			glView.requestFrame();
			handler.sendEmptyMessage(MESSAGE_ZOOMIN);

		}else{
			eyeZ = 80f;
		}
	}
    
    public final void stopAnimating()
    {
        // Ends animateHome's loop and the batch chain; the centering and scroll chains are stopped
        // by stopCentering and cancelScroll.
        animating = false;
        handler.removeMessages(MESSAGE_DYNAMIC_CHANGE_VALUES);
        Log.e("ImageContainerCamera", "stopAnimate");
    }    
    
    public final void cancelScroll()
    {
        if(scrollPending)
        {
            scrollPending = false;
            handler.removeMessages(MESSAGE_SCROLLINEDGE);
        }
    }
    
	public final void stopCentering() {
		handler.removeMessages(MESSAGE_CENTER);		
	}
    
    public final String toString()
    {
        return "mEyeX" + eyeX + "mEyeY" + eyeY + "mEyeZ" + eyeZ + "mLookAtX" + lookAtX + "mLookAtY" + lookAtY + "mLookAtZ" + lookAtZ + "mUpX" + upX + "mUpY" + upY + "mUpZ" + upZ;
    }

	public final boolean isAtDefaultView() {
		// The same end point that animateHome steps toward.
		return (eyeX == 0f && eyeZ == 8f);
	}

}
