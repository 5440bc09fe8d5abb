/*
 * Start-screen view that inflates a logo and a text layout into itself and places them by
 * orientation. adjustMargins sets the logo's top margin and the text's bottom margin as fractions
 * of a reference length. In landscape the reference is the smaller of height and width; in
 * portrait it is the larger.
 */
package com.huawei.ahdp.impl.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.ahdp.R;

public class StartPageShow extends FrameLayout {

	private ImageView logo = null;

	private TextView text = null;

	public StartPageShow(Context context, AttributeSet attrs) {
		super(context, attrs, 0);

		LayoutInflater inflater = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflating with this frame as root and attach true makes the layout a child of this view.
		View view = inflater.inflate(R.layout.start_page_show, this, true);

		// 获取布局
		FrameLayout parent = (FrameLayout) view
				.findViewById(R.id.start_page_show);

		logo = (ImageView) view.findViewById(R.id.logo);

		text = (TextView) view.findViewById(R.id.start_page_text);

	}

	/**
	 * adjustMargins:调整边距
	 * @param orrention 方向
	 * @param height 屏幕高度
	 * @param width 屏幕宽度
	 */
	public void adjustMargins(int orrention,float height,float width) {
		
		float logoMarginRatio = 0;
		
		float textMarginRatio = 0;
		// Landscape at height 720 and width 1280 uses 720, giving a 144 px logo margin and a 54 px
		// text margin; portrait at 1280 × 720 uses 1280, giving 341 and 89 px.
		if (Configuration.ORIENTATION_LANDSCAPE == orrention) {

			if (height > width) {
				height = width;
			}
			
			logoMarginRatio = 0.2f;
			textMarginRatio = 0.075f;

		} else {
			if (!(height > width)) {
				height = width;
			}
			
			logoMarginRatio = 0.26718f;
			textMarginRatio = 0.07031f;
		}
		
		if (logo != null) {
			FrameLayout.LayoutParams layoutparams = (FrameLayout.LayoutParams) logo
					.getLayoutParams();
			layoutparams.topMargin = (int) (logoMarginRatio * height);
			logo.setLayoutParams(layoutparams);
		}

		if (text != null) {
			FrameLayout.LayoutParams layoutparams = (FrameLayout.LayoutParams) text
					.getLayoutParams();
			layoutparams.bottomMargin = (int) (textMarginRatio * height);
			text.setLayoutParams(layoutparams);
		}

	}

}
