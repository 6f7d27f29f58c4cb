/*
 * Builds the sprite geometry and resource textures that a gallery view draws with. The sprites are
 * static and are created only by a constructor call made while mainSprite is still null, so later
 * instances reuse them. loadTextures needs a live GL11: it calls setupBuffers and then
 * uploadBuffers on each sprite, clears the shared textureCache, and then fetches loaders from the
 * view's textureManager into this instance's fields.
 */
package cn.lanbetec.opengl;

import android.util.Log;

import cn.gl.gallery.R;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL11;

public final class ImageContainerDrawables {
    public static ImageSprite mainSprite;
    public static OverlayRenderer overlaySprite;
    public static ImageSprite thumbSprite;
    public static ImageSprite frameSprite;
    public static ImageSprite shadowSprite;
    public static ImageSprite highlightSprite;
    public static ImageSprite largeSprite;

    /**
     * spinnerSprites has three slots filled by the constructor, and spinnerIds has eight drawable
     * ids filled by the static initializer. textureCache starts with capacity 128 and is emptied
     * on every loadTextures call.
     */
    public static final ImageSprite[] spinnerSprites = new ImageSprite[3];
    public static final int[] spinnerIds = new int[8];
    public static final HashMap textureCache;
    /**
     * These loaders belong to the instance and stay null until loadTextures assigns them.
     */
    public BitmapLoader stackFrame;
    public BitmapLoader gridFrame;
    public BitmapLoader stackFrameFocus;
    public BitmapLoader stackFrameGold;
    public BitmapLoader locationFilterIcon;
    public BitmapLoader videoOverlay;
    public BitmapLoader gridCheckOn;
    public BitmapLoader gridCheckOff;
    public BitmapLoader cameraIcon;
    public BitmapLoader picasaIcon;
    public BitmapLoader transparentTexture;
    public BitmapLoader gridPlaceholder;
    public BitmapLoader[] spinnerTextures;

    static {
        textureCache = new HashMap(128);

        spinnerIds[0] = R.drawable.ic_spinner1;
        spinnerIds[1] = R.drawable.ic_spinner2;
        spinnerIds[2] = R.drawable.ic_spinner3;
        spinnerIds[3] = R.drawable.ic_spinner4;
        spinnerIds[4] = R.drawable.ic_spinner5;
        spinnerIds[5] = R.drawable.ic_spinner6;
        spinnerIds[6] = R.drawable.ic_spinner7;
        spinnerIds[7] = R.drawable.ic_spinner8;

    }

    {
        // The instance initializer runs before the constructor body, so the eight-slot array
        // exists before loadTextures writes into it.
        spinnerTextures = new BitmapLoader[8];
    }


    public ImageContainerDrawables(GalleryView view) {
        // mainSprite acts as the guard: only the first construction creates all the static
        // sprites, and later constructions leave them unchanged.
        if (mainSprite == null) {
            mainSprite = ImageSprite.create(1.0F, 1.0F, 0.0F, 0.0F, true, view);

            spinnerSprites[0] = ImageSprite.create(1.0F, 1.0F, 0.0F, 0.0F, false, view);
            spinnerSprites[0].prepare();

            spinnerSprites[1] = ImageSprite.create(1.0F, 1.0F, 0.0F, 0.0F, false, view);
            spinnerSprites[1].prepare();

            spinnerSprites[2] = ImageSprite.create(1.0F, 1.0F, 0.0F, 0.0F, false, view);
            spinnerSprites[2].prepare();

            // Each size is a pixel size scaled by density and divided by 128. At density 2.0 this
            // gives 32*2/128 = 0.5, 52*2/128 = 0.8125 and 76*2/128 = 1.1875 as the first two
            // arguments.
            float smallSize = 32.0F * ContextHelper.density / 128.0F;
            float mediumSize = 52.0F * ContextHelper.density / 128.0F;
            float largeSize = 76.0F * ContextHelper.density / 128.0F;

            frameSprite = ImageSprite.create(smallSize, smallSize, -0.5F, 0.25F, false, view);
            shadowSprite = ImageSprite.create(smallSize, smallSize, -0.08F, -0.09F, false, view);
            highlightSprite = ImageSprite.create(mediumSize, mediumSize, 0.0F, 0.0F, false, view);
            largeSprite = ImageSprite.create(largeSize, largeSize, 0.0F, 0.0F, false, view);

            float thumbWidth;
            // Density below 1.5 picks 128 by 32, otherwise 256 by 64. After division by 128 the
            // sprite gets 1.0 by 0.25 or 2.0 by 0.5.
            if (ContextHelper.density < 1.5F) {
                thumbWidth = 128.0F;
            } else {
                thumbWidth = 256.0F;
            }

            float thumbHeight;
            if (ContextHelper.density < 1.5F) {
                thumbHeight = 32.0F;
            } else {
                thumbHeight = 64.0F;
            }

            thumbSprite = ImageSprite.create(thumbWidth / 128.0F, thumbHeight / 128.0F, 0.0F, 0.0F, false, view);
            Log.e("ImageContainerDrawables", "itemWidth128 SceneManager:128width1.0");

            overlaySprite = OverlayRenderer.create();
        }
    }

    public final void loadTextures(GalleryView view, GL11 gl) {
        // For every sprite, setupBuffers is called before uploadBuffers on the same GL11, and that
        // order is kept for all of them.
        mainSprite.setupBuffers(gl);
        mainSprite.uploadBuffers(gl);

        spinnerSprites[0].setupBuffers(gl);
        spinnerSprites[1].setupBuffers(gl);
        spinnerSprites[2].setupBuffers(gl);

        spinnerSprites[0].uploadBuffers(gl);
        spinnerSprites[1].uploadBuffers(gl);
        spinnerSprites[2].uploadBuffers(gl);

        frameSprite.setupBuffers(gl);
        shadowSprite.setupBuffers(gl);
        highlightSprite.setupBuffers(gl);
        largeSprite.setupBuffers(gl);

        frameSprite.uploadBuffers(gl);
        shadowSprite.uploadBuffers(gl);
        highlightSprite.uploadBuffers(gl);
        largeSprite.uploadBuffers(gl);

        thumbSprite.setupBuffers(gl);
        thumbSprite.uploadBuffers(gl);

        overlaySprite.setupBuffers(gl);
        overlaySprite.uploadBuffers(gl);

        // The cache is static and shared by every instance, so clearing it here affects any other
        // instance too.
        textureCache.clear();

        this.stackFrame = view.textureManager.getResourceTexture(R.drawable.stack_frame);
        this.gridFrame = view.textureManager.getResourceTexture(R.drawable.grid_frame);
        this.stackFrameFocus = view.textureManager.getResourceTexture(R.drawable.stack_frame_focus);
        this.stackFrameGold = view.textureManager.getResourceTexture(R.drawable.stack_frame_gold);
        this.locationFilterIcon = view.textureManager.getResourceTexture(R.drawable.btn_location_filter_unscaled);
        this.videoOverlay = view.textureManager.getResourceTexture(R.drawable.videooverlay);
        this.gridCheckOn = view.textureManager.getResourceTexture(R.drawable.grid_check_on);
        this.gridCheckOff = view.textureManager.getResourceTexture(R.drawable.grid_check_off);
        this.cameraIcon = view.textureManager.getResourceTexture(R.drawable.icon_camera_small_unscaled);
        this.picasaIcon = view.textureManager.getResourceTexture(R.drawable.icon_picasa_small_unscaled);
        this.transparentTexture = view.textureManager.getResourceTexture(R.drawable.transparent);
        this.gridPlaceholder = view.textureManager.getResourceTexture(R.drawable.grid_placeholder);

        // Only the four frame textures are passed to requestLoad. The other icons are fetched as
        // loaders but not queued here.
        view.textureManager.requestLoad(this.stackFrame);
        view.textureManager.requestLoad(this.gridFrame);
        view.textureManager.requestLoad(this.stackFrameFocus);
        view.textureManager.requestLoad(this.stackFrameGold);

        // Spinner frames go through getFileTexture, unlike the icons above that use getResourceTexture.
        this.spinnerTextures[0] = view.textureManager.getFileTexture(R.drawable.ic_spinner1);
        // Slot i holds ic_spinnerN with N = i + 1, the same order as spinnerIds, so an index into
        // one array matches the other.
        this.spinnerTextures[1] = view.textureManager.getFileTexture(R.drawable.ic_spinner2);
        this.spinnerTextures[2] = view.textureManager.getFileTexture(R.drawable.ic_spinner3);
        this.spinnerTextures[3] = view.textureManager.getFileTexture(R.drawable.ic_spinner4);
        this.spinnerTextures[4] = view.textureManager.getFileTexture(R.drawable.ic_spinner5);
        this.spinnerTextures[5] = view.textureManager.getFileTexture(R.drawable.ic_spinner6);
        this.spinnerTextures[6] = view.textureManager.getFileTexture(R.drawable.ic_spinner7);
        this.spinnerTextures[7] = view.textureManager.getFileTexture(R.drawable.ic_spinner8);

    }
}
