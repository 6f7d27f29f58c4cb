/*
 * Binds a list of ChooserItem entries to ListView rows that show each item's label and icon. Rows
 * are inflated once and reused through a ViewHolder kept in the row's tag. Image and label sizes
 * are recomputed on every bind from the parent's measured width, so a row bound before the list is
 * measured gets zero sizes.
 */
package cn.com.dralafen;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.telnedex.ApplicationMain;
import cn.lanbetec.opengl.ChooserItem;
import cn.gl.gallery.R;

import java.util.ArrayList;
import java.util.List;

public final class KeywordAdapter extends BaseAdapter {
	private Context context;
	private ListView listView;
	private LayoutInflater inflater;
	private List items = new ArrayList();
	private int selectedIndex = -1;
	private ApplicationMain app;

	public KeywordAdapter(Context context, List items, ListView listView, ApplicationMain app) {
		this.app = app;
		this.context = context;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.listView = listView;
	}

	public int getCount() {

		return items.size();

	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Every element must be a ChooserItem, or this cast throws.
		ChooserItem item = (ChooserItem) items.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.keyword_list_adaper, null);

			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.image = (ImageView) convertView.findViewById(R.id.image);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		int dialogWidth = parent.getMeasuredWidth();
		int listHeight = parent.getMeasuredHeight();
		// The image is a square of 35% of the parent width with padding of 9/71 of that on each
		// side: a width of 710 gives 248 and padding 31.
		int imgWidth = (int) (dialogWidth * 3.5f / 10.0f);
		Log.e("KeywordAdapter", "dialogWidth" + dialogWidth + "listHeight" + listHeight);
		// These casts need both views to sit in a LinearLayout in the row layout.
		LayoutParams params = (LayoutParams) holder.image.getLayoutParams();
		params.leftMargin = 2;
		params.width = imgWidth;
		params.height = imgWidth;
		holder.image.setPadding(imgWidth * 9 / 71, imgWidth * 9 / 71, imgWidth * 9 / 71, imgWidth * 9 / 71);

		params = (LayoutParams) holder.name.getLayoutParams();
		// A width of 710 gives a left margin of 710 * 23 / 321 = 50.
		params.leftMargin = (int) (dialogWidth * 23.0f / 321.0f);

		holder.name.setGravity(Gravity.CENTER);
		// A null item only logs, so a reused row keeps the label and icon it showed before.
		if (item == null || item.equals("")) {
			Log.e("KeywordAdapter", "getView null!!" + position);
		} else {
			holder.name.setText(item.label);
			holder.image.setBackgroundDrawable(item.icon);
		}
		return convertView;
	}

}
