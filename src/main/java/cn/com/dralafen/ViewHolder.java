/*
 * Caches a row's label and image views, stored in its tag.
 */
package cn.com.dralafen;

import android.widget.ImageView;
import android.widget.TextView;

final class ViewHolder {

    TextView name;
    ImageView image;
}
