/*
 * Spinner listener that writes the chosen item's MediaSize value into the shared print attributes;
 * adapter items must be SpinnerItem holding MediaSize values, or the casts throw.
 */
package com.huawei.ahdp.printer;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.huawei.print.HwPrintAttributes;

class MediaSizeSelectedListener implements AdapterView.OnItemSelectedListener {
	HwPrintAttributes attributes;
	ArrayAdapter adapter;

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		attributes.setMediaSize((HwPrintAttributes.MediaSize) ((HwPrinterManager.SpinnerItem) adapter.getItem(position)).value);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
