/*
 * Timer task that logs a finish message under the printer manager's tag, then throws.
 */
package com.huawei.ahdp.printer;

import com.huawei.ahdp.utils.Log;

import java.util.TimerTask;

class TimerFinishTask extends TimerTask {

	@Override
	public void run() {
		Log.i("HwPrinterManager", "timer finish");
		throw new NullPointerException();
	}

}
