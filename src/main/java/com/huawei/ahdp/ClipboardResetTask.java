/*
 * Posted by BaseActivity.onResume when isFa() is false; it clears the clipboard and writes its
 * previous text back.
 */
package com.huawei.ahdp;

class ClipboardResetTask implements Runnable
{

	BaseActivity activity;

	public void run()
	{
		this.activity.lastClipboardText = this.activity.mClipboard.getText();
		this.activity.mClipboard.setText(null);
		this.activity.mClipboard.setText(this.activity.lastClipboardText);
	}

}
