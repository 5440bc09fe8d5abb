/*
 * Keeps text in step between the Android clipboard and the native side in both directions. The
 * constructor registers this object with the HdpPluginNativeCall singleton so native code can push
 * text in through onSetClipboardData, while init installs a clip-change listener that sends local
 * clipboard text out through HdpPluginNatives. The two paths share mClipboardMsg, which lets the
 * listener recognise text that came from the native side and skip it.
 */
package com.huawei.ahdp.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.annotation.Keep;

import com.huawei.ahdp.model.HdpPluginNativeCall;
import com.huawei.ahdp.model.HdpPluginNatives;
import com.huawei.ahdp.model.IHdpPlugin;
import com.huawei.ahdp.utils.Log;

import java.nio.charset.StandardCharsets;

/**
 * HdpPluginNativeCall 中的剪贴板接口实现子类
 */
@Keep
public class HdpClipboardPlugin implements IHdpPlugin, HdpPluginNativeCall.ClipboardListener {
    private static final String TAG = "ClipboardPlugin";

    private ClipboardManager mClipboardManager;

    /**
     * Last text received from the native side; the clip listener compares new clipboard text
     * against it so that text is not echoed back.
     */
    private String mClipboardMsg;

    private ClipboardManager.OnPrimaryClipChangedListener mClipListener;

    /**
     * 构造时注册为剪贴板数据监听器
     */
    public HdpClipboardPlugin() {
        HdpPluginNativeCall.getInstance().SetClipboardListener(this);
    }

    public void UnInit() {
        if (mClipboardManager != null) {
            mClipboardManager.removePrimaryClipChangedListener(mClipListener);
        }
    }

    public void init(Context context) {
        if (context == null) {
            return;
        }

        mClipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (mClipboardManager == null) {
            Log.e(TAG, "mClipbardManager is null");
            return;
        }

        mClipListener = () -> {
            if (!mClipboardManager.hasPrimaryClip()) {
                Log.e(TAG, "mClipboardManager.hasPrimaryClip() == null");
                return;
            }

            ClipData primaryClip = mClipboardManager.getPrimaryClip();
            if (primaryClip == null || primaryClip.getItemCount() <= 0) {
                Log.e(TAG, "primaryClip == null or primaryClip.getItemCount() <= 0");
                return;
            }

            CharSequence myText = primaryClip.getItemAt(0).getText();
            if (myText == null) {
                Log.e(TAG, "myText == null");
                return;
            }

            // Setting the clip in onSetClipboardData fires this listener as well, so text equal to
            // the last native value is dropped here instead of being sent straight back.
            if (myText.toString().equals(mClipboardMsg)) {
                return;
            }

            try {
                // The length passed is the UTF-8 byte count, not the character count; for example
                // "é" is one character but two bytes.
                byte[] cmd = myText.toString().getBytes(StandardCharsets.UTF_8);
                HdpPluginNatives.nHdpClipboardChanged(cmd, cmd.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        mClipboardManager.addPrimaryClipChangedListener(mClipListener);
    }

    @Override
    public void onSetClipboardData(byte[] clipboardData) {
        // Recorded before setPrimaryClip because that call triggers the change listener, which
        // reads this field.
        mClipboardMsg = new String(clipboardData, StandardCharsets.UTF_8);
        try {
            ClipData clip = ClipData.newPlainText("text", mClipboardMsg);
            mClipboardManager.setPrimaryClip(clip);
        } catch (Exception e) {
            Log.e(TAG, "setPrimaryClip Exception: " + e.getMessage());
        }
    }
}
