/*
 * Turns numeric error codes and ready-made strings into toasts and a Connection Failed dialog that
 * are shown on the main thread. Every public show method builds an android.os.Message and posts it
 * to messageHandler. That handler shows a toast for DIS_WI_ERROR_CODE_TOAST and calls
 * showErrorDialog for DIS_HDP_ERROR_CODE_DIALOG. For an error code, showErrorCode first asks the
 * server at wiServerUrl for localized text. When the reply has none, it falls back to the HDP
 * table, then to the WI table of string resources. The constructor's context is cast to Activity
 * throughout, and toasts and dialogs are skipped once that Activity is finishing or destroyed.
 */
package com.huawei.ahdp.impl.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.huawei.ahdp.R;
import com.huawei.ahdp.dialog.CustomAlertDialog;
import com.huawei.ahdp.utils.HttpMethod;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.wi.cs.WIInterface;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class HandleErrorCode {
    private static final String TAG = "HandleErrorCode";

    /**
     * Message.what code for a toast. showToast and showToastMessage also put it in arg1; as 1 it
     * never equals SHOW_LAST_ERROR_FLAG, so the handler toasts msg.obj.
     */
    public static final int DIS_WI_ERROR_CODE_TOAST = 1;

    /**
     * Message.what code that makes the handler open the Connection Failed dialog with msg.obj as
     * its text.
     */
    public static final int DIS_HDP_ERROR_CODE_DIALOG = 2;

    /**
     * Passed to showErrorCode in place of a real code. No lookup is made, and the handler toasts
     * defaultErrorMessage instead of msg.obj.
     */
    public static final int SHOW_LAST_ERROR_FLAG = -1;

    /**
     * Must be an Activity, because every lifecycle check casts it. It also supplies the string
     * resources used to build messages.
     */
    Context context = null;

    /**
     * Base address of the server asked for error text. showErrorCode reads it at call time, so
     * setWiServerUrl affects only later lookups; null or empty disables the lookup.
     */
    private String wiServerUrl = "";

    /**
     * Appended to wiServerUrl ahead of the query parameters; the trailing question mark lets the
     * parameters follow directly.
     */
    private String errorCodeApiPath = "/services/api/auth/getCodeMessage?";

    /**
     * Text toasted for SHOW_LAST_ERROR_FLAG. It is read when the message is handled, not when it
     * is posted, so a later setDefaultErrorMessage can still change what appears.
     */
    private String defaultErrorMessage = "";

    public HandleErrorCode(Context context, String url) {
        this.context = context;
        wiServerUrl = url;
    }

    /**
     * Bound to the main Looper, so toasts and dialogs are created on the UI thread whichever
     * thread posts the message, including the HTTP response callback.
     */
    Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int msgId = msg.what;

            switch (msgId) {
                case DIS_WI_ERROR_CODE_TOAST:
                    // Drops the toast when the Activity is going away, since a server reply can
                    // arrive after the screen has closed.
                    if (!((Activity) context).isDestroyed() && !((Activity) context).isFinishing()) {
                        // arg1 carries the original code from showErrorCode, and only -1 selects
                        // the stored default text.
                        if (SHOW_LAST_ERROR_FLAG == msg.arg1) {
                            Toast.makeText(context, defaultErrorMessage, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case DIS_HDP_ERROR_CODE_DIALOG:
                    // showErrorDialog repeats its own lifecycle check before building the dialog.
                    showErrorDialog(msg.obj.toString());
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * getWI ErrorCode message
     */
    public void showErrorCode(final int errorCode) {
        // Resolves the code to text asynchronously, in this order: the server's message, then the
        // HDP table, then the WI table, then Unknown_Wi_Error. The result is formatted and posted
        // as a toast. The Message is created here and filled by the callback once the text is
        // known; arg1 keeps the code.
        Message message = new Message();
        message.arg1 = errorCode;
        String errorCodeString = String.valueOf(errorCode);

        message.what = DIS_WI_ERROR_CODE_TOAST;

        // SHOW_LAST_ERROR_FLAG skips the context check and the lookup and goes straight to the
        // handler.
        if (SHOW_LAST_ERROR_FLAG != errorCode) {
            // Without a live Activity there is nowhere to show the toast and no resources to read,
            // so the lookup is never started.
            if (context == null || ((Activity) context).isDestroyed() || ((Activity) context).isFinishing()) {
                Log.e(TAG, "mContext is null.");
                return;
            }

            // Last step of the lookup. It builds Login_ErrorCode, the code, a comma,
            // Login_ErrorMessage and the text, for example "...10002,...<text>", and posts it as a
            // toast.
            WIInterface.OnResultCallback<String> callback = (String errorText) -> {
                message.obj = context.getString(R.string.Login_ErrorCode) + errorCode + "," + context.getString(R.string.Login_ErrorMessage) + errorText;

                if (messageHandler != null) {
                    messageHandler.sendMessage(message);
                }
            };

            // Locale sent to the server: language and country joined by an underscore, e.g. en_US.
            // A locale without a country gives a trailing underscore, as in en_.
            String local = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();

            Log.i(TAG, "The language code is: " + local);
            // With no server URL, or for codes 6031 and 6032, only a warning is logged. The
            // callback never runs and nothing is shown.
            if (wiServerUrl == null || wiServerUrl.isEmpty() || errorCode == 6031 || errorCode == 6032) {
                Log.w(TAG, "wiServerURL is null.");
            } else {
                // For locale en_US and code 10002, the part after the base URL is
                // /services/api/auth/getCodeMessage?local=en_US&resultCode=10002.
                String wiUrl = wiServerUrl + errorCodeApiPath + "local=" + local + "&resultCode=" + errorCodeString;
                HttpMethod.doGetMethod(wiUrl, new HttpMethod.OnResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        String errMsg = "";
                        // An empty reply skips parsing and falls through to the local tables.
                        // Malformed JSON is logged and handled the same way, because errMsg stays
                        // empty.
                        if (!((String) response).isEmpty()) {
                            try {
                                JSONObject jObject = new JSONObject((String) response);
                                // optString yields an empty string when the key is missing.
                                errMsg = jObject.optString("message");
                            } catch (JSONException ex) {
                                Log.w(TAG, "JSONException: " + ex.getMessage());
                            }
                        }
                        // The literal text null, which optString returns for a JSON null value,
                        // also counts as no message.
                        if (errMsg.isEmpty() || errMsg.equals("null")) {
                            // HDP codes are tried before WI codes, and a result of 0 means no
                            // entry. For example, 410101 gives 0 here and WI_ErrorCode_410101 from
                            // the WI table.
                            int errorMStr = getHDPErrorCodeString(errorCode);
                            if (0 == errorMStr) {
                                errorMStr = getWIErrorCodeString(errorCode);
                            }
                            if (0 != errorMStr) {
                                errMsg = context.getString(errorMStr);
                            } else {
                                errMsg = context.getString(R.string.Unknown_Wi_Error);
                            }
                            Log.w(TAG, "getErrorInfo from  wi failed! Native errorCode：" + errorCode + ", errorMsg: " + errMsg);
                        } else {
                            Log.w(TAG, "getErrorInfo from wi success! errorCode：" + errorCode + ", errorMsg: " + errMsg);
                        }
                        if (callback != null) {
                            callback.onResult(errMsg);
                        }
                    }
                });
            }
        } else if (messageHandler != null) {
            // arg1 is -1 here, so the handler toasts defaultErrorMessage.
            messageHandler.sendMessage(message);
        }
    }

    public void showToast(String str) {
        // Same as showToastMessage, except that the text is logged first.
        Log.i(TAG, "ShowErrorCodeToast String. " + str);

        Message message = new Message();
        // A value of 1 never equals SHOW_LAST_ERROR_FLAG, so the handler shows this text rather
        // than the default message.
        message.arg1 = DIS_WI_ERROR_CODE_TOAST;
        message.what = DIS_WI_ERROR_CODE_TOAST;
        message.obj = str;

        if (messageHandler != null) {
            messageHandler.sendMessage(message);
        }
    }

    /**
     * Shows the given error in the Connection Failed dialog.
     */
    public void showHdpError(String stringErr) {
        // The trailing CRLF becomes part of the dialog text.
        String errMessage = stringErr + "\r\n";
        Message message = new Message();
        // The dialog branch of the handler never reads arg1.
        message.arg1 = 0;
        message.what = DIS_HDP_ERROR_CODE_DIALOG;
        message.obj = errMessage;
        if (messageHandler != null) {
            messageHandler.sendMessage(message);
        }
    }

    /**
     * showToastMessage
     */
    public void showToastMessage(String stringMsg) {
        // Posts the text as a toast without logging it; otherwise identical to showToast.
        Message message = new Message();
        message.arg1 = DIS_WI_ERROR_CODE_TOAST;
        message.what = DIS_WI_ERROR_CODE_TOAST;
        message.obj = stringMsg;

        if (messageHandler != null) {
            messageHandler.sendMessage(message);
        }
    }

    /**
     * Displays the dialog box of Connection Failed
     */
    public void showErrorDialog(String errorMsg) {
        // Logged before the lifecycle check, so the text appears in the log even when no dialog is
        // shown.
        Log.v(TAG, "ErrorMsg: " + errorMsg);
        // A null context, or an Activity that is finishing or destroyed, returns without showing
        // anything.
        if (null == context || ((Activity) context).isDestroyed() || ((Activity) context).isFinishing()) {
            return;
        }

        CustomAlertDialog.DefaultDialog builder = new CustomAlertDialog.DefaultDialog(context);

        builder.setIcon(R.drawable.icon_dialog_disconnect);
        builder.setTitle(context.getString(R.string.Connect_fail));
        builder.setMessage(errorMsg);
        // The OK button gets no listener of its own; what a tap does is left to CustomAlertDialog.
        builder.setPositiveButton(context.getString(R.string.hdp_commons_ok), null);
        final CustomAlertDialog privacyDialog = builder.create();

        // Touches outside the dialog do not cancel it.
        privacyDialog.setCanceledOnTouchOutside(false);
        privacyDialog.show();
    }

    /**
     * Takes effect on the next showErrorCode call; null or empty turns the server lookup off.
     */
    public void setWiServerUrl(String wiServerUrl) {
        this.wiServerUrl = wiServerUrl;
    }

    /**
     * set defaultErrorMessage
     */
    public void setDefaultErrorMessage(String defaultErrorMessage) {
        this.defaultErrorMessage = defaultErrorMessage;
    }

    /**
     * Maps a connection error code to its string resource id, or to 0 when the code has no entry.
     * Negative codes reuse resources of 6xxx codes: -12 gives Connect_ErrorCode_6046, while -8,
     * -11 and 6003 give 0. The initial 6030 value is always overwritten, because every case,
     * default included, assigns errorInfo.
     */
    public static int getHDPErrorCodeString(int hdpErrorCode) {
        int errorInfo = R.string.Connect_ErrorCode_6030;
        switch (hdpErrorCode) {
            case -1:
            case -2:
                errorInfo = R.string.Connect_ErrorCode_6031;
                break;
            case -3:
                errorInfo = R.string.Connect_ErrorCode_6023;
                break;
            case -4:
                errorInfo = R.string.Connect_ErrorCode_6024;
                break;
            case -5:
                errorInfo = R.string.Connect_ErrorCode_6020;
                break;
            case -6:
                errorInfo = R.string.Connect_ErrorCode_6025;
                break;
            case -7:
                errorInfo = R.string.Connect_ErrorCode_6039;
                break;
            case -9:
                errorInfo = R.string.Connect_ErrorCode_6044;
                break;
            case -10:
            case -12:
            case -13:
                errorInfo = R.string.Connect_ErrorCode_6046;
                break;
            case 6001:
                errorInfo = R.string.Connect_ErrorCode_6001;
                break;
            case 6002:
                errorInfo = R.string.Connect_ErrorCode_6002;
                break;
            case 6005:
                errorInfo = R.string.Connect_ErrorCode_6005;
                break;
            case 6008:
                errorInfo = R.string.Connect_ErrorCode_6008;
                break;
            case 6009:
                errorInfo = R.string.Connect_ErrorCode_6009;
                break;
            case 6010:
                errorInfo = R.string.Connect_ErrorCode_6010;
                break;
            case 6016:
                errorInfo = R.string.Connect_ErrorCode_6016;
                break;
            case 6017:
                errorInfo = R.string.Connect_ErrorCode_6017;
                break;
            case 6018:
                errorInfo = R.string.Connect_ErrorCode_6018;
                break;
            case 6019:
                errorInfo = R.string.Connect_ErrorCode_6019;
                break;
            case 6020:
                errorInfo = R.string.Connect_ErrorCode_6020;
                break;
            case 6023:
                errorInfo = R.string.Connect_ErrorCode_6023;
                break;
            case 6024:
                errorInfo = R.string.Connect_ErrorCode_6024;
                break;
            case 6025:
                errorInfo = R.string.Connect_ErrorCode_6025;
                break;
            case 6030:
                errorInfo = R.string.Connect_ErrorCode_6030;
                break;
            case 6031:
                errorInfo = R.string.Connect_ErrorCode_6031;
                break;
            case 6032:
                errorInfo = R.string.Connect_ErrorCode_6032;
                break;
            case 6033:
                errorInfo = R.string.Connect_ErrorCode_6033;
                break;
            case 6039:
                errorInfo = R.string.Connect_ErrorCode_6039;
                break;
            case 6040:
                errorInfo = R.string.Connect_ErrorCode_6040;
                break;
            case 6041:
                errorInfo = R.string.Connect_ErrorCode_6041;
                break;
            case 6042:
                errorInfo = R.string.Connect_ErrorCode_6042;
                break;
            case 6043:
                errorInfo = R.string.Connect_ErrorCode_6043;
                break;
            case 6044:
                errorInfo = R.string.Connect_ErrorCode_6044;
                break;
            case 6045:
                errorInfo = R.string.Connect_ErrorCode_6045;
                break;
            case 6046:
                errorInfo = R.string.Connect_ErrorCode_6046;
                break;
            case 6047:
                errorInfo = R.string.Connect_ErrorCode_6047;
                break;
            case 6048:
                errorInfo = R.string.Connect_ErrorCode_6048;
                break;
            case 6049:
                errorInfo = R.string.Connect_ErrorCode_6049;
                break;
            case 6050:
                errorInfo = R.string.Connect_ErrorCode_6050;
                break;
            case 6051:
                errorInfo = R.string.Connect_ErrorCode_6051;
                break;
            case 6052:
                errorInfo = R.string.Connect_ErrorCode_6052;
                break;
            case 6053:
                errorInfo = R.string.Connect_ErrorCode_6053;
                break;
            case 6054:
                errorInfo = R.string.Connect_ErrorCode_6054;
                break;
            case 6055:
                errorInfo = R.string.Connect_ErrorCode_6055;
                break;
            case 6056:
                errorInfo = R.string.Connect_ErrorCode_6056;
                break;
            case 6057:
                errorInfo = R.string.Connect_ErrorCode_6057;
                break;
            case 6058:
                errorInfo = R.string.Connect_ErrorCode_6058;
                break;
            case 6059:
                errorInfo = R.string.Connect_ErrorCode_6059;
                break;
            case 6060:
                errorInfo = R.string.Connect_ErrorCode_6060;
                break;
            case 6061:
                errorInfo = R.string.Connect_ErrorCode_6061;
                break;
            case 7000:
                errorInfo = R.string.Connect_ErrorCode_7000;
                break;
            // A 0 result makes showErrorCode try getWIErrorCodeString next.
            default:
                errorInfo = 0;
                break;
        }
        return errorInfo;
    }

    /**
     * Maps a WI error code to a string resource id, or to 0 when unknown. Some codes share text:
     * 11561 uses WI_ErrorCode_10025, and 10066 and 10067 use WI_ErrorCode_10026.
     */
    public static int getWIErrorCodeString(int wiErrorCode) {
        int errorInfo = 0;
        switch (wiErrorCode) {
            case 10002:
                errorInfo = R.string.WI_ErrorCode_10002;
                break;
            case 10003:
                errorInfo = R.string.WI_ErrorCode_10003;
                break;
            case 10025:
            case 11561:
                errorInfo = R.string.WI_ErrorCode_10025;
                break;
            case 10026:
            case 10066:
            case 10067:
                errorInfo = R.string.WI_ErrorCode_10026;
                break;
            case 10027:
                errorInfo = R.string.WI_ErrorCode_10027;
                break;
            case 10028:
                errorInfo = R.string.WI_ErrorCode_10028;
                break;
            case 10031:
                errorInfo = R.string.WI_ErrorCode_10031;
                break;
            case 10041:
                errorInfo = R.string.WI_ErrorCode_10041;
                break;
            case 11022:
                errorInfo = R.string.WI_ErrorCode_11022;
                break;
            case 11062:
                errorInfo = R.string.WI_ErrorCode_11062;
                break;
            case 11064:
                errorInfo = R.string.WI_ErrorCode_11064;
                break;
            case 11070:
                errorInfo = R.string.WI_ErrorCode_11070;
                break;
            case 11500:
                errorInfo = R.string.WI_ErrorCode_11500;
                break;
            case 11606:
                errorInfo = R.string.WI_ErrorCode_11606;
                break;
            case 20001:
                errorInfo = R.string.WI_ErrorCode_20001;
                break;
            case 20002:
                errorInfo = R.string.WI_ErrorCode_20002;
                break;
            case 60021:
                errorInfo = R.string.WI_ErrorCode_60021;
                break;
            case 60022:
                errorInfo = R.string.WI_ErrorCode_60022;
                break;
            case 60030:
                errorInfo = R.string.WI_ErrorCode_60030;
                break;
            case 400201:
                errorInfo = R.string.WI_ErrorCode_400201;
                break;
            case 400205:
                errorInfo = R.string.WI_ErrorCode_400205;
                break;
            case 400207:
                errorInfo = R.string.WI_ErrorCode_400207;
                break;
            case 400212:
                errorInfo = R.string.WI_ErrorCode_400212;
                break;
            case 400213:
                errorInfo = R.string.WI_ErrorCode_400213;
                break;
            case 400215:
                errorInfo = R.string.WI_ErrorCode_400215;
                break;
            case 400703:
                errorInfo = R.string.WI_ErrorCode_400703;
                break;
            case 400800:
                errorInfo = R.string.WI_ErrorCode_400800;
                break;
            case 410101:
                errorInfo = R.string.WI_ErrorCode_410101;
                break;
            case 410102:
                errorInfo = R.string.WI_ErrorCode_410102;
                break;
            case 410103:
                errorInfo = R.string.WI_ErrorCode_410103;
                break;
            case 410111:
                errorInfo = R.string.WI_ErrorCode_410111;
                break;
            case 410112:
                errorInfo = R.string.WI_ErrorCode_410112;
                break;
            case 410113:
                errorInfo = R.string.WI_ErrorCode_410113;
                break;
            case 410114:
                errorInfo = R.string.WI_ErrorCode_410114;
                break;
            case 410115:
                errorInfo = R.string.WI_ErrorCode_410115;
                break;
            case 410116:
                errorInfo = R.string.WI_ErrorCode_410116;
                break;
            case 410201:
                errorInfo = R.string.WI_ErrorCode_410201;
                break;
            case 410202:
                errorInfo = R.string.WI_ErrorCode_410202;
                break;
            case 410203:
                errorInfo = R.string.WI_ErrorCode_410203;
                break;
            case 410204:
                errorInfo = R.string.WI_ErrorCode_410204;
                break;
            case 410206:
                errorInfo = R.string.WI_ErrorCode_410206;
                break;
            case 410207:
                errorInfo = R.string.WI_ErrorCode_410207;
                break;
            case 410208:
                errorInfo = R.string.WI_ErrorCode_410208;
                break;
            case 410209:
                errorInfo = R.string.WI_ErrorCode_410209;
                break;

            case 410212:
                errorInfo = R.string.WI_ErrorCode_410212;
                break;
            case 410213:
                errorInfo = R.string.WI_ErrorCode_410213;
                break;
            case 410214:
                errorInfo = R.string.WI_ErrorCode_410214;
                break;
            case 410215:
                errorInfo = R.string.WI_ErrorCode_410215;
                break;
            case 410216:
                errorInfo = R.string.WI_ErrorCode_410216;
                break;
            case 410223:
                errorInfo = R.string.WI_ErrorCode_410223;
                break;
            case 410224:
                errorInfo = R.string.WI_ErrorCode_410224;
                break;
            case 410225:
                errorInfo = R.string.WI_ErrorCode_410225;
                break;
            case 410226:
                errorInfo = R.string.WI_ErrorCode_410226;
                break;
            case 410227:
                errorInfo = R.string.WI_ErrorCode_410227;
                break;
            case 410233:
                errorInfo = R.string.WI_ErrorCode_410233;
                break;
            case 410239:
                errorInfo = R.string.WI_ErrorCode_410239;
                break;
            case 410242:
                errorInfo = R.string.WI_ErrorCode_410242;
                break;
            case 410255:
                errorInfo = R.string.WI_ErrorCode_410255;
                break;
            case 410408:
                errorInfo = R.string.WI_ErrorCode_410408;
                break;
            case 410409:
                errorInfo = R.string.WI_ErrorCode_410409;
                break;
            case 410888:
                errorInfo = R.string.WI_ErrorCode_410888;
                break;
            case 411003:
                errorInfo = R.string.WI_ErrorCode_411003;
                break;
            case 411004:
                errorInfo = R.string.WI_ErrorCode_411004;
                break;
            case 411006:
                errorInfo = R.string.WI_ErrorCode_411006;
                break;
            // A 0 result here makes showErrorCode fall back to Unknown_Wi_Error.
            default:
                errorInfo = 0;
                break;
        }
        return errorInfo;
    }
}
