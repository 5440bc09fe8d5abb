/*
 * Confirm button of the print settings dialog: closes it, then prints the head task with the
 * shared attributes and the copy count read from the setting view.
 */
package com.huawei.ahdp.printer;

import android.app.AlertDialog;
import android.view.View;

import com.huawei.ahdp.settings.PrinterSettingView;
import com.huawei.print.HwPrintAttributes;

class PrintConfirmClickListener implements View.OnClickListener {
	AlertDialog dialog;
	HwPrintAttributes attributes;
	PrinterSettingView settingView;
	HwPrinterManager manager;

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		manager.printWithAttributes(attributes, settingView.getCount());
	}
}
