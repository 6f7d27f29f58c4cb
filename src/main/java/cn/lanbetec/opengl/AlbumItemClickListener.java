/*
 * Handles a tap in the chooser list: reads the ChooserItem at the tapped position, has the gallery
 * launch its resolved activity with the stored intent, then dismisses the chooser dialog.
 */
package cn.lanbetec.opengl;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

final class AlbumItemClickListener implements
		AdapterView.OnItemClickListener {
	final Gallery gallery;
	private final Intent intent;

	AlbumItemClickListener(Gallery gallery,
			Intent intent) {
		this.gallery = gallery;
		this.intent = intent;
	}

	public final void onItemClick(AdapterView parent, View v,
			int position, long id) {
		ChooserItem ci = (ChooserItem) ((ListView) parent)
				.getItemAtPosition(position);
		Gallery.launchResolvedActivity(gallery, intent,
				ci.resolveInfo);
		gallery.chooserDialog.dismiss();
	}
}
