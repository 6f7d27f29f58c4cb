/*
 * Draws every DisplayItem from the ScrollManager each frame, in a layout chosen by
 * controller.fullscreenActive. drawAll sets the view from the GalleryCamera's negated eye. It then
 * either draws the grid in three sprite passes or, in fullscreen, draws each item's full bitmap
 * after computing its fit zoom. When the surface has just become ready, it restarts centering on
 * the fullscreen item. drawItem is the shared step: it binds a texture (blending a placeholder
 * mask by item alpha), converts the item's screen point with GalleryCamera.unprojectPoint,
 * translates there, draws and translates back.
 */
package cn.lanbetec.opengl;

import android.content.Context;
import android.opengl.GLU;
import android.util.Log;

import cn.gl.gallery.R;

import java.util.Comparator;

import javax.microedition.khronos.opengles.GL11;

public final class GalleryDrawManager
{

    private static final Comparator zComparator = new ZComparator();
    /**
     * Created once per class, with its size reset to 128 by each constructor; passed to
     * getTextureLoader for grid textures.
     */
    public static final TextureAtlas viewport;
    public DisplayItem[] items;
    ScrollManager navigator;
    private int focusIndex;
    private final AnimationState itemList;
    private final ImageContainerDrawables drawables;
    private final GalleryCamera camera;
    private Context context;
    private BitmapLoader emptySlot;
	private float dragX;
	private float dragY;
	SceneManager controller;
    
    static
    {
        viewport = new TextureAtlas();
    }
    
    public GalleryDrawManager(Context context, GalleryCamera camera, ImageContainerDrawables drawables, ScrollManager navigator, SceneManager controller)
    {
        dragX = 0.0F;
        dragY = 0.0F;
        itemList = new AnimationState();
        this.context = context;
        viewport.width = 128;
        viewport.height = 128;
        this.navigator = navigator;
        items = navigator.getItems();
        this.drawables = drawables;
        this.camera = camera;
        GridParams params = new GridParams();
        params.centered = true;
        params.textSize = 16F * ContextHelper.density;
        params.style = 0;
        params.maxLines = 2;
        emptySlot = new TextSlot(context.getResources().getString(R.string.no_items), params);
        this.controller = controller;
       // Started last, after every field is set, since the thread receives this.
       new TextureLoadCheckThread(this).start();
    }

    /**
     * drawAll passes mode 0 for grid images, 1 for fullscreen images, 4 for stack frames and 7 for
     * video overlays. Modes 2 and 4 draw the 25-index strip and the others a single 4-index quad.
     */
    private void drawItem(GalleryView view, GL11 gl, DisplayItem item,BitmapLoader bitmapLoader, int mode, BitmapLoader maskloader, float maskAlpha)
    {
    	Vector3 position = item.targetPosition;
        float tempScale = position.z;
        // In scene type 0, a fullscreen item at that z has its z replaced with the fit zoom kept
        // in endPosition.z.
        if(controller.getSceneType() == 0 && item == controller.getFullscreenItem() && Math.abs(tempScale - 6.7928934) < 0.01){
        	tempScale = item.endPosition.z;
        	position.z = tempScale;
        }
        int itemIndex = item.getItemIndex();
        int indexLimit;
        // The focused item gets a limit of 32 on getItemIndex instead of 4; only mode 0 checks
        // this limit.
        if(item.sourceIndex == focusIndex && focusIndex != -1)
           indexLimit = 8*4;
        else
        	indexLimit = 4;
        if((mode == 3 || mode == 4) && item.selected && controller.fullscreenActive)
            return;
        boolean hasMask = false;
        boolean bound = false;
        // Outside mode 0 a bind is always attempted. In mode 0 it is attempted only for items
        // below the limit whose bitmap, and mask if any, has loaded.
        if(mode != 0 || itemIndex < indexLimit && bitmapLoader.isLoaded() && (maskloader == null || maskloader.isLoaded()))
        {
            // With a distinct mask, maskAlpha 1 binds the bitmap alone and 0 binds only the mask.
            // Values in between blend the two when both are loaded, or otherwise bind the mask
            // then the bitmap.
            if(maskAlpha != 1.0F && maskloader != null && bitmapLoader != maskloader)
            {
                if(maskAlpha != 0.0F)
                {
                    if(bitmapLoader.isLoaded() && maskloader.isLoaded())
                    {
                        hasMask = true;
                        bound = view.textureManager.blendTextures(maskloader, bitmapLoader, maskAlpha);
                    } else
                    {
                    	view.textureManager.bindTexture(maskloader);
                        bound = view.textureManager.bindTexture(bitmapLoader);
                    }
                } else
                {
                	bound = view.textureManager.bindTexture(maskloader);
                }
            } else
            {
                bound = view.textureManager.bindTexture(bitmapLoader);
            }
        }
        // When nothing usable is bound, mode 0 falls back to the mask or skips the item. Mode 1,
        // while the navigator is idle, binds the mask, asks for another frame and skips; otherwise
        // it draws with the current binding. Every other mode skips.
        if(!bitmapLoader.isLoaded() || !bound)
        {
            if(mode == 0)
            {
                if(maskloader != null)
                {
                    bound |= view.textureManager.bindTexture(maskloader);
                }
                if(!bound){
                	return;
                }
            } else
            if(mode == 1)
            {
                if(navigator.isIdle() && !bound)
                {
                    view.textureManager.bindTexture(maskloader);
                    view.requestFrame();
                    return;
                }
            } else
            {
                return;
            }
        }
        // The depth comes from tempScale, the item's own z, not from the unprojected point.
        Vector3 vector1 = GalleryCamera.unprojectPoint(position, gl);
        float worldCoordinateX = vector1.x;
        float worldCoordinateY = vector1.y;
        // Undone by the opposite translation after drawing rather than by a push and pop, so every
        // early return has to come before this call.
        gl.glTranslatef(-worldCoordinateX, worldCoordinateY, -tempScale);
        float rotateAngle;
        if(mode == 0 && item.initialAngle != 0.0F)
            rotateAngle = item.initialAngle;
        else
            rotateAngle = 0.0F;
        if(mode != 2 && mode != 4)
        {
            float offsetangle;
            if(rotateAngle == 0.0F)
            {
                offsetangle = 0.0F;
            } else
            {
                // reduce the angle to [0, 360)
                float angle = rotateAngle / 360F;
                // For example, -30 gives rotate -1 and offset 330, and 725 gives rotate 2 and
                // offset 5. Exactly 360 or -360 leaves 360, which is then set to 0.
                int rotate = 0;
                if(rotateAngle < 0.0F)
                    rotate = (int)(angle - 1.0F);
                else
                if(rotateAngle > 360F)
                    rotate = (int)angle;
                offsetangle = rotateAngle - rotate * 360F;
                if(offsetangle == 360F)
                	offsetangle = 0.0F;
            }
            // The index-buffer offset is whole degrees × 4 bytes, which selects one four-index
            // quad for each degree.
            gl.glDrawElements(GL11.GL_TRIANGLE_STRIP, 4, GL11.GL_UNSIGNED_SHORT, (int)offsetangle * 4);
        } else
        {
            gl.glDrawElements(GL11.GL_TRIANGLE_STRIP, 25, GL11.GL_UNSIGNED_SHORT, 0);
        }
        gl.glTranslatef(worldCoordinateX, -worldCoordinateY, tempScale);

        // hasMask is set only on the blend path, so only a blend is followed by disableTexture.
        if(hasMask)
            view.textureManager.disableTexture();
    }

    public final void drawAll(GalleryView view, GL11 gl)
    {
       // Re-read every frame so that changes in the navigator's items show up on the next draw.
       items = navigator.getItems();
       DisplayItem[] displayItemList = items;
       int i;
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        gl.glLoadIdentity();
        GLU.gluLookAt(gl, -camera.eyeX, -camera.eyeY, -camera.eyeZ, -camera.lookAtX, -camera.lookAtY, -camera.lookAtZ, camera.upX, camera.upY, camera.upZ);
        if(!controller.fullscreenActive)
        {
            // Grid images draw opaque, then frames and overlays draw with blending.
            gl.glDepthFunc(GL11.GL_LEQUAL);
            gl.glDisable(GL11.GL_BLEND);
            ImageContainerDrawables.mainSprite.beginDraw(gl);
           
            for(i = 0; i < displayItemList.length; i++){
            	DisplayItem displayItem = displayItemList[i];
            	BitmapLoader bitmapLoader = displayItem.getTextureLoader(context, viewport);
            	bitmapLoader.order = displayItemList[i].indexInAlbum;
                // The null check comes after order has already been written, so a null loader
                // fails before reaching it.
                if(bitmapLoader!= null && !bitmapLoader.isLoaded()){
                	view.textureManager.bindTexture(bitmapLoader);
                }
            	
            	// Passed with the item's alpha into drawItem's mask logic: alpha 1 shows the
            	// image, 0 the placeholder, and values in between a blend.
            	BitmapLoader maskLoader = view.scene.textureCache.gridPlaceholder;
            	drawItem(view, gl, displayItemList[i],bitmapLoader, 0, maskLoader, displayItem.alpha);
            }
           
            ImageSprite.endDraw(gl);
            
            gl.glEnable(GL11.GL_BLEND);
            ImageContainerDrawables.overlaySprite.beginDraw(gl);
            BitmapLoader stackFrame = drawables.stackFrame;
            
            // Every item gets the same stack-frame texture, drawn with blending in mode 4.
            for(int i1 = 0;i1 < displayItemList.length;i1++){
            	drawItem(view, gl, displayItemList[i1], stackFrame, 4, null, 0.0F);
            }

            // Both buffers are unbound before the next sprite begins.
            gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
            gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
        
            ImageContainerDrawables.shadowSprite.beginDraw(gl);
            	
                BitmapLoader loader = drawables.videoOverlay;
                
                for(int i2 = 0; i2 < displayItemList.length; i2++){
                	 DisplayItem item = displayItemList[i2];
                	 // Only media type 1 gets the video overlay; null entries are skipped in this
                	 // pass.
                	 if(item != null){
                		 if(item.mediaItem.getMediaType() == 1){
                		 
                			 drawItem(view, gl, item, loader, 7, null, 0.0F);
                		 }
                	 }
                 }

                ImageSprite.endDraw(gl);
            // Blending is switched off again before returning, as it was for the image pass.
            gl.glDepthFunc(GL11.GL_LEQUAL);
            gl.glDisable(GL11.GL_BLEND);
            
            return;
        }
       
        for(i = 0; i < displayItemList.length; i++)
        {
        	DisplayItem displayItem = displayItemList[i];
        	
        	BitmapLoader bitmapLoader ;
        	
        	// A null item or loader throws inside the try, and that item is skipped after its
        	// stack trace is printed.
        	try{
        	bitmapLoader = displayItem.getBitmapLoader(context);
        	bitmapLoader.order = displayItemList[i].indexInAlbum;
        	}catch(NullPointerException e){
        		e.printStackTrace();
        		continue;
        	}
        	
        	// A fullscreen item whose bitmap has not loaded is bound but not drawn this frame.
        	if(controller.getSceneType() == 0 && displayItem == controller.getFullscreenItem() && bitmapLoader != null && !bitmapLoader.isLoaded())
        	{
        		view.textureManager.bindTexture(bitmapLoader);
	        } else
            if(bitmapLoader != null){
	            ImageSprite spinnerSprite = ImageContainerDrawables.spinnerSprites[0];
	            
	            spinnerSprite.update(1.0F / camera.speedScale, bitmapLoader.scaleX, bitmapLoader.scaleY, bitmapLoader.width, bitmapLoader.height);
	            // An item whose sprite has zero height after update is skipped before its height
	            // is used as a divisor below.
	            if(spinnerSprite.getHeight() == 0.0F)
	                continue;
	            // The fit zoom is computed only while aspectScale is 1; the result is stored both
	            // as the target z and in fitZoom.
	            if(Math.abs(displayItem.aspectScale - 1.0F) < 0.001)
	            {
	            	displayItem.fitZoom = displayItem.endPosition.z = GalleryCamera.computeFitZoom(spinnerSprite.getWidth(), spinnerSprite.getHeight(),
	                        1.0F * ContextHelper.screenWidth / ContextHelper.screenHeight, gl);
	            	// Width over height of the drawn sprite, the value that computeItemZoom
	            	// compares with the screen aspect.
	            	displayItem.contentAspect = spinnerSprite.getWidth() / spinnerSprite.getHeight();
	            }
	            // surfaceReady is cleared right after, so this reset runs once each time the
	            // controller sets the flag. All three points go to the screen centre at z 0, and
	            // centerOnItem then walks targetPosition toward endPosition, whose z keeps its
	            // earlier value such as the fit zoom.
	            if(displayItem == controller.getFullscreenItem() && controller.surfaceReady){
		            	 Log.e("ImageContainerDrawManager", "reEnterFullscreen TARGETZ"+displayItem.endPosition.z+"displayItem.mOrderInSet"+displayItem.indexInAlbum+" "+displayItem.targetPosition);
		            	 displayItem.endPosition.x = ContextHelper.screenWidth/2;
		            	 displayItem.endPosition.y = ContextHelper.screenHeight/2;
		            	 displayItem.position.x = ContextHelper.screenWidth/2;
			             displayItem.position.y = ContextHelper.screenHeight/2;
			             displayItem.position.z = 0;
			             displayItem.targetPosition.x = ContextHelper.screenWidth/2;
			             displayItem.targetPosition.y = ContextHelper.screenHeight/2;
			             displayItem.targetPosition.z = 0;
			             displayItem.needsUpdate=true;
			             displayItem.selected = true;
		            	
		            	 camera.centerOnItem(displayItem);
		            	 controller.surfaceReady = false;
	            }
	            
	            // Every other item jumps straight to its end z; only the fullscreen item's z is
	            // animated by centering.
	            if(displayItem != controller.getFullscreenItem()){
	            	 displayItem.targetPosition.z = displayItem.endPosition.z;
	            }
	            spinnerSprite.beginDraw(gl);
	            drawItem(view, gl, displayItem, bitmapLoader, 1, null, 0.0F);
	            ImageSprite.endDraw(gl);
	            // Each sprite is bracketed by its own beginDraw and endDraw, so the overlay pass
	            // starts its own shadow sprite.
	            if(displayItem.mediaItem.getMediaType() == 1){
	            	ImageContainerDrawables.shadowSprite.beginDraw(gl);
	            	drawItem(view, gl, displayItem, drawables.videoOverlay, 7, null, 0.0F);
	            	ImageSprite.endDraw(gl);
	            }
            }
        }
    }
}
