/*
 * Carries one media item plus the render state the gallery animates for it: positions, scale,
 * alpha, angles and the album it came from. It lazily creates and caches a thumbnail bitmap loader
 * and an atlas texture loader, and wraps itself in a ListNode so it can sit in a linked list.
 */
package cn.lanbetec.opengl;

import android.content.Context;

import java.util.Random;

/**
 * Wrapper for a MediaItem (Image or Movie) containing the actual values needed for rendering
 */
public final class DisplayItem {

    public long albumId;
    public int sourceIndex;
    public final MediaItem mediaItem;
    public int indexInAlbum;
    public boolean selected;
    public float scale;
    public boolean needsUpdate = false;
    public int positionInAlbum;
    public TextureLoader textureLoader = null;
    public BitmapLoader bitmapLoader = null;
    public float alpha;
    public float initialAngle;
    public Vector3 targetPosition;
    public float aspectScale;
    public Vector3 startPosition;
    public float fitZoom;
    public Vector3 position;
    private static final Random random = new Random();
    public Vector3 endPosition;
    public float contentAspect;
    public float offsetY;
    private float zoom;
    private float baseAngle;
    private Vector3 minBound;
    private Vector3 tempVectorA;
    private Vector3 tempVectorB;
    private int itemIndex;
    private ListNode listNode;
    private ThumbnailLoader activeLoader;

    /**
     * Starts with alpha 0, zoom and aspect scale 1, sourceIndex -1, and both angles taken from the
     * item's orientation.
     */
    public DisplayItem( final MediaItem mediaItem ) {
        super();

        position = new Vector3();
        endPosition = new Vector3();
        listNode = new ListNode(this);
        activeLoader = null;
        zoom = 1;
        alpha = 0;
        targetPosition = new Vector3();
        aspectScale = 1;
        startPosition = new Vector3();
        minBound = new Vector3(-1, -1, -1);
        tempVectorA = new Vector3();
        tempVectorB = new Vector3();

        this.mediaItem = mediaItem;
        initialAngle = mediaItem.orientation;
        baseAngle = mediaItem.orientation;
        if (mediaItem == null) {
            throw new UnsupportedOperationException("Cannot create a displayitem from a null MediaItem.");
        } else {
            sourceIndex = -1;
        }
    }

    public final int getItemIndex() {
        return itemIndex;
    }

    /**
     * Get Image Loader
     * 
     * @param context to load resources
     * @return image loader
     */
    public final BitmapLoader getBitmapLoader( final Context context ) {
        // Reuses the cached loader unless it is null or in state 4; then a new ThumbnailLoader is
        // made for any id other than -1, while id -1 keeps the old, possibly null, loader. A
        // non-null result is marked pending and cached.
        BitmapLoader loader = bitmapLoader;
        if (loader == null || loader.state == 4) {
            if (mediaItem.id != -1) {
                loader = new ThumbnailLoader(mediaItem.uri, context, mediaItem);
            }
            if (loader != null) {
                loader.pending = true;
            }
            bitmapLoader = loader;
        }
        return loader;
    }

    /**
     * Creates the TextureLoader once, only when an atlas is given and the id is not -1, and
     * returns the cached one afterwards.
     */
    public final BitmapLoader getTextureLoader( final Context context,
            final TextureAtlas atlas ) {
        BitmapLoader loader = textureLoader;
        if (loader == null && atlas != null) {
            loader = (mediaItem.id != -1) ? new TextureLoader(
                    context, atlas, mediaItem) : null;
            textureLoader = (TextureLoader) loader;
        }
        return loader;
    }

    /**
     * Drops the bitmap loader.
     */
    public final void releaseLoader() {
        // activeLoader is cleared only along with a bitmap loader; textureLoader is kept.
        if (bitmapLoader != null) {
            bitmapLoader = null;
            activeLoader = null;
        }
    }
}
