/*
 * Spinner listener that writes the chosen item's Integer value into the shared print attributes as
 * duplex mode; adapter items must be SpinnerItem with Integer values, or the casts throw.
 */
package com.huawei.ahdp.printer;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.huawei.print.HwPrintAttributes;

class DuplexModeSelectedListener implements AdapterView.OnItemSelectedListener {
	HwPrintAttributes attributes;
	ArrayAdapter adapter;

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		attributes.setDuplexMode((Integer) ((HwPrinterManager.SpinnerItem) adapter.getItem(position)).value);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
