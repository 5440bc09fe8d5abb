/*
 * Holds one TextView and one ImageView in public fields, with no logic.
 */
package com.huawei.ahdp.wi;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {

	public TextView title;
	public ImageView image;
}
