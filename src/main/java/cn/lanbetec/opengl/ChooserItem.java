/*
 * Holds one chooser entry: a resolved activity, its icon and label, and the gallery it belongs to.
 */
package cn.lanbetec.opengl;

import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

public final class ChooserItem {
	public ResolveInfo resolveInfo;
	public Drawable icon;
	public String label;
	final Gallery gallery;

	public ChooserItem(Gallery gallery) {
		this.gallery = gallery;
	}
}
