package cn.lanbetec.opengl;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL11;

/**
 * The bar of buttons that the scenes lay out from a position near the top right: each button is
 * an icon with its label below, and in an album the folder icon with the album's cover beside
 * them. It draws in the scene whose type is its mode.
 */
public final class BottomBar implements GlRenderer {
	public int mode;
	private final ArrayList buttons = new ArrayList();
	private Button folder;
	private MediaItem folderThumbnail;
	private TextureLoader thumbnailTexture;
	private float positionX;
	private float positionY;
	private float offset;
	private boolean layoutPending = true;

	private static final class Button {
		final int iconId;
		final TextSlot label;
		float x;

		Button(int iconId, String label) {
			this.iconId = iconId;
			GridParams params = new GridParams();
			params.centered = true;
			params.textSize = 12F * ContextHelper.density;
			params.maxLines = 1;
			// The folder button is made with no label, so drawButton draws only its icon.
			this.label = label == null ? null : new TextSlot(label, params);
		}
	}

	public BottomBar(int mode) {
		this.mode = mode;
	}

	@Override
	public final int getMode() {
		return mode;
	}

	@Override
	public final int getPriority() {
		return 1;
	}

	public final void setPosition(float x, float y) {
		positionX = x;
		positionY = y;
		layoutPending = true;
	}

	public final void setOffset(float f) {
		offset = f;
		layoutPending = true;
	}

	public final void addButton(int iconId, String label, Runnable action) {
		buttons.add(new Button(iconId, label));
		layoutPending = true;
	}

	public final void setFolderIcon(int iconId, MediaItem thumbnail, Runnable action) {
		folder = new Button(iconId, null);
		// The same cover keeps its texture; a new one drops it, and render makes the next one.
		if (folderThumbnail != thumbnail) {
			folderThumbnail = thumbnail;
			thumbnailTexture = null;
		}
		layoutPending = true;
	}

	/**
	 * Back to rest: no offset and no folder icon.
	 */
	public final void reset() {
		offset = 0;
		folder = null;
		folderThumbnail = null;
		thumbnailTexture = null;
		layoutPending = true;
	}

	/**
	 * Buttons run leftwards from the position, one 48 dp slot each; the folder icon comes first.
	 */
	public final void layout() {
		float slot = 48F * ContextHelper.density;
		float x = positionX + offset;
		// Runs from the last button, so the last added is rightmost, one slot left of the position
		// plus offset.
		for (int i = buttons.size() - 1; i >= 0; i--) {
			x -= slot;
			((Button) buttons.get(i)).x = x;
		}
		if (folder != null) {
			// Leaves one slot between the folder icon and the leftmost button, where render draws
			// the cover at folder.x + 48 dp. At density 1, position 1000 and two buttons: buttons
			// 952 and 904, folder 808, cover 856.
			folder.x = x - 2 * slot;
		}
		layoutPending = false;
	}

	public final void updateLayout() {
		layout();
	}

	/**
	 * Runs after the scene is drawn, so that a changed position shows from the next frame.
	 */
	public final void update() {
		if (layoutPending) {
			layout();
		}
	}

	public final void refresh() {
		update();
	}

	@Override
	public final void render(GalleryView view, GL11 gl) {
		RenderState renderState = view.textureManager;
		for (int i = 0; i < buttons.size(); i++) {
			drawButton(renderState, (Button) buttons.get(i));
		}
		if (folder != null) {
			drawButton(renderState, folder);
			if (folderThumbnail != null) {
				if (thumbnailTexture == null) {
					// Made on the first draw after a cover change or reset, with the view's
					// context at hand.
					thumbnailTexture = new TextureLoader(view.getContext(), GalleryDrawManager.viewport, folderThumbnail);
				}
				float size = 48F * ContextHelper.density;
				// The cover is drawn only when bindTexture reports the texture bound, so it
				// appears once loaded.
				if (renderState.bindTexture(thumbnailTexture)) {
					renderState.drawTexture(folder.x + size, positionY, 0F, size, size);
				}
			}
		}
	}

	private void drawButton(RenderState renderState, Button button) {
		ResourceTexture icon = renderState.getResourceTexture(button.iconId);
		renderState.drawTextureAt(icon, button.x, positionY);
		if (button.label != null) {
			// The label sits directly below its icon, one icon height down.
			renderState.drawTextureAt(button.label, button.x, positionY + icon.height);
		}
	}
}
