/*
 * Lays out DisplayItems for a SceneManager host and picks which ones are visible. Mode 0 shows one
 * album's items as a grid of columns-high columns that scrolls sideways, or a fullscreen strip
 * around host.currentIndex. Mode 1 places every item by its album's index in DataManager.albums,
 * with items of the same album stacked. The layout methods set targetPosition, endPosition and
 * maxScrollPosition. getVisibleItems reads the host's scroller and fullscreen flags to return a
 * slice, and it enqueues or releases loaders around that slice. Cells are 128 pixels with 30-pixel
 * gaps, a pitch of 158.
 */
package cn.lanbetec.opengl;

import android.content.Context;
import android.util.Log;

import javax.microedition.khronos.opengles.GL11;

public final class ImageContainerElement implements GlRenderer {
    /**
     * displayMode is static, so all instances share it. getVisibleItems sets it to 1 or 2 and then
     * uses it as the radius around the current item.
     */
    public static int displayMode = 2;
    final public int horizontalGap = 30;
    final public int verticalGap = 30;
    public int columns = 3;
    public int visibleColumns = 2;
    public int edgeDistance = 32;
    final public int columnSpacing = 50;
    /**
     * Every layout method clamps this to zero or more, and sets it to zero when every grid column
     * fits on screen.
     */
    public int maxScrollPosition;
    public int topPosition = 20;
    public int bottomPosition = -300;
    public Context context;
    DisplayItem[] displayItems;
    SceneManager host;
    float originX = 0.0F;
    float originY = 0.0F;
    float scrollOffsetX = 0.0F;
    float scrollOffsetY = 0.0F;
    boolean layoutDirty = false;
    /**
     * getPriority returns this value; nothing shown here changes it.
     */
    int priority = 3;
    int mode;

    public ImageContainerElement(int mode, SceneManager host) {
        this.mode = mode;
        this.host = host;
        this.context = host.context;
        // Any mode other than 0 or 1 leaves displayItems unset, and getVisibleItems returns null
        // for such modes.
        if (mode == 0) this.loadItems();
        else if (mode == 1) this.layoutGrid();

    }

    /**
     * Releases loaders in a band of 10 items just outside [start, end].
     */
    private void recycleRange(int start, int end) {
        // The lower band is skipped when start is 0, and indexes below zero are skipped. With
        // start 3, end 7 and 20 items, items 0 to 2 and 8 to 17 are released.
        if (start != 0) {
            for (int i = start - 10; i < start; i++) {
                if (i >= 0) {
                    this.displayItems[i].releaseLoader();
                }
            }
        }

        if (end != this.displayItems.length) {
            for (int i = end + 10; i > end; i--) {
                if (i < this.displayItems.length) {
                    this.displayItems[i].releaseLoader();
                }
            }
        }

    }

    /**
     * This has the same shape as recycleRange with a band of count items. Each loader's order is
     * set to indexInAlbum before it is enqueued. With both indexes at 5 and count 2, it enqueues 3
     * and 4, then 7 and 6; item 5 itself is not enqueued.
     */
    private void loadRange(int startIndex, int endIndex, int count) {
        if (startIndex != 0) {
            for (int i = startIndex - count; i < startIndex; i++) {
                if (i >= 0) {
                    DisplayItem displayItem = this.displayItems[i];
                    BitmapLoader bitmapLoader = displayItem.getBitmapLoader(this.host.context);
                    bitmapLoader.order = displayItem.indexInAlbum;
                    this.host.glContext.textureManager.enqueue(bitmapLoader, false);
                }
            }
        }

        if (endIndex != this.displayItems.length) {
            for (int i = endIndex + count; i > endIndex; i--) {
                if (i < this.displayItems.length) {
                    DisplayItem displayItem = this.displayItems[i];
                    BitmapLoader bitmapLoader = displayItem.getBitmapLoader(this.host.context);
                    bitmapLoader.order = displayItem.indexInAlbum;
                    this.host.glContext.textureManager.enqueue(bitmapLoader, false);
                }
            }
        }

    }

    public static void noop() {
    }

    /**
     * This is called before relayout because layoutGrid and layoutWithFocus only overwrite
     * edgeDistance when every column fits; otherwise the value reset here is used.
     */
    private void resetScroll() {
        maxScrollPosition = 0;
        edgeDistance = 32;
    }

    private void updateLayout() {
        int w = ContextHelper.screenWidth;
        int h = ContextHelper.screenHeight;
        // This centres columns stacked cells vertically. With h 720 and columns 3, the block is
        // 3*128 + 2*30 = 444, so top = 720 - 138 = 582 and bottom = 582 - 382 = 200. With w 1280,
        // visibleColumns = 1280/158 = 8.
        this.topPosition = h - (h - this.columns * 128 - (this.columns - 1) * verticalGap) / 2;
        this.bottomPosition = this.topPosition - (int) (382.0F * (float) h / 720.0F);
        Log.d("ImageContainerElement", "mRelativeTopPosition" + this.topPosition + "mRelativeBottomPosition" + this.bottomPosition);
        this.visibleColumns = w / 158;
    }

    @Override
    public final int getMode() {
        return this.mode;
    }

    public final void setScrollOffset(float x, float y) {
        // The values are only stored here; nothing in this class reads them back.
        if (this.scrollOffsetX != x || this.scrollOffsetY != y) {
            this.scrollOffsetX = x;
            this.scrollOffsetY = y;
        }
    }

    /**
     * Places items in a horizontal strip, one screen width plus 50 apart, with currentIndex
     * centred. With w 1280, h 720 and currentIndex 2, item 3 gets x = 1280 + 640 + 50 = 1970 and y
     * = 360.
     */
    public final void layoutItems(int currentIndex) {

        int screenWidth = ContextHelper.screenWidth;
        int screenHeight = ContextHelper.screenHeight;

        for (int i = 0; i < this.displayItems.length; i++) {
            int offset = i - currentIndex;
            float x = (float) (offset * screenWidth + (screenWidth / 2 + offset * columnSpacing));
            float y = (float) (screenHeight / 2);
            this.displayItems[i].targetPosition = new Vector3(x, y, 0.0F);
        }

        // The two locals are reused as the total strip width and the total spacing. Four items on
        // a 1280 screen give 5120 + 150 - 1280 = 3990.
        screenWidth = this.displayItems.length * screenWidth;

        if (this.displayItems.length == 1) {
            screenHeight = 0;
        } else {
            screenHeight = (this.displayItems.length - 1) * columnSpacing;
        }

        this.maxScrollPosition = screenWidth + screenHeight - ContextHelper.screenWidth;
        if (this.maxScrollPosition < 0) {
            this.maxScrollPosition = 0;
        }

        Log.e("ImageContainerElement", "maxScrolledPosition:" + this.maxScrollPosition + "mDisplayItems.length" + displayItems.length);

    }

    @Override
    public final void render(GalleryView view, GL11 gl) {
        // Blending is enabled before drawing and again afterwards.
        gl.glEnable(GL11.GL_BLEND);

        // Drawing of the items is left entirely to the host's drawManager.
        this.host.drawManager.drawAll(view, gl);
        gl.glEnable(GL11.GL_BLEND);

    }

    /**
     * Each item's slot comes from its album's index: row = albumIndex % columns, column =
     * albumIndex / columns. positionInAlbum moves each stacked item 30 right, 30 down and 0.3 back
     * in z. For albumIndex 4, columns 3, edgeDistance 32, top 582 and position 2, this gives row
     * 1, column 1, x = 284, y = 330, z = -0.6.
     */
    public final void layoutGrid() {
        this.resetScroll();
        this.displayItems = DataManager.getDisplayItems();
        this.updateLayout();
        int screenWidth = ContextHelper.screenWidth;
        // This counts grid columns, rounding up: 7 albums with columns 3 give 3. When fewer than
        // visibleColumns, edgeDistance centres the block and scrolling is turned off below.
        int rows = (DataManager.albums.size() - 1) / this.columns + 1;

        if (rows < this.visibleColumns) {
            this.edgeDistance = (screenWidth - rows * 128 - (rows - 1) * horizontalGap) / 2;
        }

        int rowIndex = 0;
        int columnIndex = 0;

        int i;
        for (i = 0; i < this.displayItems.length; i++) {
            DisplayItem item = this.displayItems[i];

            // If no album id matches, rowIndex and columnIndex keep the previous item's values,
            // starting from 0.
            for (int albumIndex = 0; albumIndex < DataManager.albums.size(); albumIndex++) {
                if (item.albumId == ((Album) DataManager.albums.get(albumIndex)).id) {
                    rowIndex = albumIndex % this.columns;
                    columnIndex = albumIndex / this.columns;
                    break;
                }
            }

            float x = (float) (this.edgeDistance + 64 + columnIndex * horizontalGap + columnIndex * 128 + (item.positionInAlbum - 1) * 30);
            float y = (float) (this.topPosition - 64 - rowIndex * verticalGap - rowIndex * 128 - (item.positionInAlbum - 1) * 30);
            float z = 0.0F - item.positionInAlbum * 0.3F;
            item.endPosition = new Vector3(x, y, z);
            item.targetPosition = new Vector3(x, y, z);
        }

        // The width is taken from the column of the last item placed by the loop above, at 158 per
        // column, plus both edges.
        this.maxScrollPosition = this.edgeDistance + (columnIndex + 1) * 158 + this.edgeDistance - screenWidth;
        if (rows < this.visibleColumns) {
            this.maxScrollPosition = 0;
        }

        if (this.maxScrollPosition < 0) {
            this.maxScrollPosition = 0;
        }

        Log.e("ImageContainerElement", "maxScrolledPosition:" + this.maxScrollPosition + "HorizantalEdgeDistance" + this.edgeDistance);

    }

    /**
     * Places items column by column, with columns items per grid column, shifted left by the
     * computed scroll. Index -1 means no item is focused and no scroll is applied.
     */
    public final void layoutWithFocus(int index) {
        float scrolled;

        int w = ContextHelper.screenWidth;

        int rows = (displayItems.length - 1) / this.columns + 1;

        if (rows < this.visibleColumns) {
            this.edgeDistance = (w - rows * 128 - (rows - 1) * horizontalGap) / 2;
        }

        // With w 1280, 30 items and columns 3, rows is 10 and edgeDistance stays 32, so max = 64 +
        // 1280 + 270 - 1280 = 334.
        this.maxScrollPosition = this.edgeDistance * 2 + rows * 128 + (rows - 1) * horizontalGap - w;
        if (rows < this.visibleColumns) {
            this.maxScrollPosition = 0;
        }

        if (this.maxScrollPosition < 0) {
            this.maxScrollPosition = 0;
        }

        if (!this.host.fullscreenActive && index != -1) {
            // focusRow is the 1-based grid column of index. Within the first visibleColumns
            // columns the scroll is 0, within the last ones it is the maximum, and otherwise the
            // column's left edge is used. With 20 columns, 8 visible, columns 3 and index 30,
            // focusRow is 11 and the scroll is 32 + 1280 + 270 = 1582.
            int focusRow = index / this.columns + 1;

            if (focusRow <= this.visibleColumns) {
                scrolled = 0.0F;
            } else if (rows - focusRow < this.visibleColumns) {
                scrolled = this.maxScrollPosition;
            } else {
                scrolled = this.edgeDistance + (focusRow - 1) * 128 + (focusRow - 1 - 1) * horizontalGap;
            }

            // The scroll is written to the host's scroller, so getVisibleItems then sees the same
            // position.
            this.host.scroller.scrolledLength = scrolled;
            Log.e("ImageContainerElement", "maxScrolledPosition:" + this.maxScrollPosition + "mScrolled" + scrolled);
        } else {
            scrolled = 0.0F;
        }

        for (int i = 0; i < this.displayItems.length; i++) {
            int rowIndex = i % this.columns;
            int columnIndex = i / this.columns;
            // The same x and y become endPosition for every item, including the focused one.
            float x = (float) (columnIndex * 128 + (this.edgeDistance + 64 + columnIndex * horizontalGap)) - scrolled;
            float y = (float) (this.topPosition - 64 - rowIndex * verticalGap - rowIndex * 128);
            if (index == i) {
                // The focused item is pinned at screen centre, in front at z = 5. Its grid slot is
                // still stored in endPosition below, which acts as the rest position.
                this.displayItems[i].position.x = (float) (ContextHelper.screenWidth / 2);
                this.displayItems[i].position.y = (float) (ContextHelper.screenHeight / 2);
                this.displayItems[i].position.z = 5.0F;
                this.displayItems[i].targetPosition = new Vector3(ContextHelper.screenWidth / 2, ContextHelper.screenHeight / 2, this.displayItems[i].position.z);
                this.displayItems[i].needsUpdate = true;
            } else {
                this.displayItems[i].targetPosition = new Vector3(x, y, 0.0F);
            }

            this.displayItems[i].endPosition = new Vector3(x, y, 0.0F);
        }

    }

    public final DisplayItem[] loadItems() {
        this.resetScroll();
        // The album shown is the one matched by host.albumId. Passing -1 to layoutWithFocus
        // applies no focus and no scroll.
        this.displayItems = DataManager.getAlbumDisplayItems(DataManager.findAlbum(host.albumId));
        this.updateLayout();
        this.layoutWithFocus(-1);
        // This is the same array stored in displayItems, not a copy.
        return this.displayItems;
    }

    @Override
    public final int getPriority() {
        return this.priority;
    }

    /**
     * This works only in fullscreen. It releases loaders in the ten-item bands beyond current ± 2,
     * clamped to the array; at current 0 the range is 0 to 2 and no lower band is released.
     */
    public final void prefetchAround() {
        if (this.host.fullscreenActive) {
            int index = this.host.currentIndex;
            int from = (index - 2 < 0) ? 0 : index - 2;
            int to = (index + 2 > this.displayItems.length - 1) ? this.displayItems.length - 1 : index + 2;
            this.recycleRange(from, to);
        }
    }

    /**
     * Returns the items to draw and loads or releases loaders around them as a side effect, so
     * each call changes loader state. It returns null for an empty array in fullscreen, for a
     * negative scroll, for an empty range, and for modes other than 0 and 1.
     */
    public final DisplayItem[] getVisibleItems() {
        if (this.mode == 0) {
            float scrolledPosition = this.host.scroller.scrolledLength;
            DisplayItem[] items;
            if (this.host.fullscreenActive) {
                if (this.displayItems.length == 0) {
                    return null;
                }

                int current = this.host.currentIndex;
                if (this.host.fullscreenPending) {
                    displayMode = 1;
                } else {
                    displayMode = 2;
                }

                // With current 5, 20 items and radius 2, the range is 3 to 7. Items 0 to 2 and 8
                // to 17 are released, items 3, 4, 6 and 7 are enqueued, and five items are
                // returned.
                if (displayMode == 2) {
                    int from = (current - displayMode < 0) ? 0 : current - displayMode;
                    int to = (current + displayMode > this.displayItems.length - 1) ? this.displayItems.length - 1 : current + displayMode;
                    recycleRange(from, to);
                    loadRange(current, current, displayMode);

                    items = new DisplayItem[to - from + 1];
                    int n = 0;
                    for (int i = from; i <= to; i++) {
                        items[n] = this.displayItems[i];
                        n++;
                    }
                    return items;

                } else if (displayMode == 1) {
                    // While fullscreen is pending, only the current item is returned and only its
                    // immediate neighbours are enqueued.
                    this.loadRange(current, current, displayMode);
                    items = new DisplayItem[1];
                    items[0] = this.displayItems[current];
                    return items;
                }
            } else {
                if (scrolledPosition >= 0.0F) {
                    scrolledPosition = this.host.scroller.scrolledLength;
                    int start;
                    // start is the first item of the first grid column under the left edge. With
                    // edge 32 and scroll 500, (468)/158 = 2, so start = 6 with columns 3.
                    if (scrolledPosition < edgeDistance) {
                        start = 0;
                    } else {
                        start = (int) ((scrolledPosition - edgeDistance) / 158.0F);
                        start *= this.columns;
                    }

                    scrolledPosition = this.host.scroller.scrolledLength;

                    int screenWidth = ContextHelper.screenWidth;

                    int end;
                    if (scrolledPosition < edgeDistance) {
                        // With scroll 0, w 1280 and edge 32, 1248/158 = 7, plus 1 gives 8, so end
                        // = 23. When that overshoots the array, end becomes the last index.
                        end = (int) ((screenWidth - (edgeDistance - scrolledPosition)) / 158.0F) + 1;
                        if (this.columns * end > this.displayItems.length) {
                            end = this.displayItems.length - 1;
                        } else {
                            end = end * this.columns - 1;
                        }
                    } else {
                        // With scroll 500, (500 - 32 + 1280)/158 = 11, plus 1 gives 12. That gives
                        // end 35, or 29 when there are only 30 items.
                        end = (int) ((scrolledPosition - edgeDistance + screenWidth) / 158.0F) + 1;
                        if (this.columns * end > this.displayItems.length) {
                            end = this.displayItems.length - 1;
                        } else {
                            end = end * this.columns - 1;
                        }
                    }

                    DisplayItem item;
                    BitmapLoader loader;
                    // Texture loaders for the viewport are enqueued for six items on each side of
                    // the visible range, nearest first on the lower side and farthest first on the
                    // upper side.
                    if (start != 0) {
                        for (int index = start - 6; index < start; index++) {
                            if (index >= 0) {
                                item = this.displayItems[index];
                                loader = item.getTextureLoader(this.host.context, GalleryDrawManager.viewport);
                                loader.order = item.indexInAlbum;
                                this.host.glContext.textureManager.enqueue(loader, false);
                            }
                        }
                    }

                    if (end != this.displayItems.length) {
                        for (int index = end + 6; index > end; index--) {
                            if (index < this.displayItems.length) {
                                item = this.displayItems[index];
                                loader = item.getTextureLoader(this.host.context, GalleryDrawManager.viewport);
                                loader.order = item.indexInAlbum;
                                this.host.glContext.textureManager.enqueue(loader, false);
                            }
                        }
                    }

                    if (start != 0) {
                        // Items 6 to 25 before the visible start have their textures recycled
                        // and loaders released, as on the other side.
                        for (int index = start - 6; index > start - 6 - 20; index--) {
                            if (index >= 0) {
                                item = this.displayItems[index];
                                if (item.textureLoader != null) {
                                    item.textureLoader.recycle();
                                    item.textureLoader = null;
                                }
                                item.releaseLoader();
                            }
                        }
                    }

                    if (end != this.displayItems.length) {
                        for (int index = end + 6; index < end + 6 + 20; index++) {
                            if (index < this.displayItems.length) {
                                item = this.displayItems[index];
                                if (item.textureLoader != null) {
                                    item.textureLoader.recycle();
                                    item.textureLoader = null;
                                }
                                item.releaseLoader();
                            }
                        }
                    }

                    // Items from start to end are copied inclusively. A count of zero or less
                    // falls through to null.
                    int count = end - start + 1;
                    if (count > 0) {
                        items = new DisplayItem[count];

                        int n = 0;
                        while (start <= end) {
                            items[n] = this.displayItems[start];
                            start++;
                            n++;
                        }
                        return items;
                    }
                }
            }
        } else {
            if (this.mode == 1) {
                // Mode 1 returns the whole array and starts no loading.
                return this.displayItems;
            }
        }

        return null;
    }

    /**
     * Moves each visible item away from the screen centre by up to a third of the screen, in
     * proportion to its distance from centre. With w 1280, wStep is 426, so base.x 320 becomes 320
     * - 426*320/640 = 107 and base.x 960 becomes 1173.
     */
    public final void animateItems() {
        int w = ContextHelper.screenWidth;
        int h = ContextHelper.screenHeight;
        // getVisibleItems also enqueues and releases loaders here, not just returns items.
        DisplayItem[] items = this.getVisibleItems();

        int i;
        if (items != null && items.length != 0) {
            int wStep = w / 3;
            int hStep = h / 3;
            for (i = 0; i < items.length; i++) {
                Vector3 position = items[i].position;
                Vector3 base = items[i].endPosition;
                if (base.x < (float) (w / 2)) {
                    position.x = base.x - (float) wStep * (float) (w / 2 - base.x) / (float) (w / 2);
                } else {
                    position.x = base.x + (float) wStep * (float) (base.x - w / 2) / (float) (w / 2);
                }

                if (base.y < (float) (h / 2)) {
                    position.y = base.y - (float) hStep * (float) (h / 2 - base.y) / (float) (h / 2);
                } else {
                    position.y = base.y + (float) hStep * (float) (base.y - h / 2) / (float) (h / 2);
                }
                // Stack positions 1 to 3 get z 2.3, 2.2 and 2.1, and all others get 2.0, so
                // earlier items in a stack sit in front.
                if (items[i].positionInAlbum == 1) {
                    position.z = 2.3F;
                } else if (items[i].positionInAlbum == 2) {
                    position.z = 2.2F;
                } else if (items[i].positionInAlbum == 3) {
                    position.z = 2.1F;
                } else {
                    position.z = 2.0F;
                }

                // The fields are copied into the existing targetPosition rather than replacing it,
                // so the item keeps the same vector object.
                items[i].targetPosition.x = position.x;
                items[i].targetPosition.y = position.y;
                items[i].targetPosition.z = position.z;
            }
        } else {
            items = null;
        }

        if (items != null && items.length != 0) {
            for (i = 0; i < items.length; i++) {
                items[i].needsUpdate = true;
            }

            this.host.camera.dynamicChangeValues(items);
        }

    }
}
