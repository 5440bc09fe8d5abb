/*
 * Clipboard listener that forwards local clipboard text to the remote session. It reads the first
 * item of the primary clip and calls LibHDP.hdpClipboardChanged with that text and its length. A
 * missing primary clip, a clip with no items or an item without text is only logged.
 */
package com.huawei.ahdp.session;

import android.content.ClipData;
import android.content.ClipboardManager;

import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.utils.Log;

class VmActivity$8 implements ClipboardManager.OnPrimaryClipChangedListener {
    VmActivity$8(VmActivity activity) {
    }

    @Override
    public void onPrimaryClipChanged() {
        if (VmActivity.clipboardManager.hasPrimaryClip()) {
            ClipData data = VmActivity.clipboardManager.getPrimaryClip();
            if (data == null || data.getItemCount() <= 0) {
                Log.e("VmAct", "primaryClip == null or primaryClip.getItemCount() <= 0");
                return;
            }
            // Only the first item is read; any further items in the clip are ignored.
            CharSequence charSequence = data.getItemAt(0).getText();
            if (charSequence == null) {
                Log.e("VmAct", "myText == null");
                return;
            }
            String text = charSequence.toString();
            // Text equal to the stored VmActivity.clipboardText is not forwarded, so an unchanged
            // value is not sent again.
            if (!text.equals(VmActivity.clipboardText)) {
                LibHDP.hdpClipboardChanged(text, text.length());
                return;
            }
            return;
        }
        Log.e("VmAct", "mClipboardManager.hasPrimaryClip() == null");
    }
}
