/*
 * Posted by BaseActivity.onResume when isFa() is true: it fills an empty clipboard from the cached
 * message, and otherwise clears the clipboard and writes the same text back.
 */
package com.huawei.ahdp;

import android.text.TextUtils;

class ClipboardRestoreTask implements Runnable
{

	BaseActivity activity;

	public void run()
	{
		CharSequence text = this.activity.mClipboard.getText();
		if (TextUtils.isEmpty(text))
		{
			text = this.activity.mApp.getClipboardMessage(this.activity.mMemCacheSrv);
			this.activity.mClipboard.setText(text);
			return;
		}
		this.activity.lastClipboardText = text;
		this.activity.mClipboard.setText(null);
		this.activity.mClipboard.setText(this.activity.lastClipboardText);
	}

}
