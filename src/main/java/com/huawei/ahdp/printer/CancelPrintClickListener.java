/*
 * Cancel button of the print settings dialog: closes the dialog, then drops the head print task.
 */
package com.huawei.ahdp.printer;

import android.app.AlertDialog;
import android.view.View;

class CancelPrintClickListener implements View.OnClickListener {
	AlertDialog dialog;
	HwPrinterManager manager;

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		manager.removePrintTask();
	}
}
