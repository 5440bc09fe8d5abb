/*
 * Reports network state and local network identities; all methods are static and keep no state
 * between calls. getAPNType turns the active connection into one of four enum values, and
 * checkNetType and checkNetworkType map that value to a number or a label; NetWorkStateReceiver
 * uses the label form. Reachability is tested by running the system ping command, and URLs are
 * screened by URI parsing. Local IP addresses, hardware addresses and a device identifier come
 * from WifiManager, NetworkInterface enumeration or the Android ID.
 */
package com.huawei.ahdp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Nullable;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.UUID;

/**
 * NetInfoUtils class
 * Description some function about network
 */
public class NetInfoUtils {
    private static final String TAG = "NetInfoUtils";

    /**
     * network type
     */
    public enum netType {
        // wifi
        WIFI,
        // net of cmnet
        CMNET,
        CMWAP,
        NONET
    }

    /**
     * get network type
     */
    public static netType getAPNType(Context context) {
        ConnectivityManager newConnectMgr = null;
        NetworkInfo networkinfo = null;
        int nType = -1;
        // A null context and a missing active network both map to NONET instead of failing.
        if (null == context) {
            Log.w(TAG, "getAPNType failed! context is null.");
            return netType.NONET;
        }

        newConnectMgr = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        networkinfo = newConnectMgr.getActiveNetworkInfo();

        if (null == networkinfo) {
            Log.w(TAG, "getAPNType failed! networkInfo is null.");
            return netType.NONET;
        }

        // from the abtain the network
        nType = networkinfo.getType();

        // Mobile connections are split by the extra info text: "cmnet" in any case gives CMNET,
        // and any other text gives CMWAP. Null extra info also gives CMNET; for example, "CMNET"
        // lowercases to "cmnet" and gives CMNET.
        if (nType == ConnectivityManager.TYPE_MOBILE) {
            if (null == networkinfo.getExtraInfo()) {
                Log.e(TAG, "extraInfo is null");
                return netType.CMNET;
            }
            if (networkinfo.getExtraInfo().toLowerCase().equals("cmnet")) {
                return netType.CMNET;
            } else {
                return netType.CMWAP;
            }
        } else if (nType == ConnectivityManager.TYPE_WIFI) {
            return netType.WIFI;
        } else {
            Log.w(TAG, "getAPNType failed! nType: " + nType);
            return netType.NONET;
        }
    }

    /**
     * Check whether network is connected by the api.
     */
    public static int checkNetType(Context context) {
        // Returns 2 for Wi-Fi, 1 for either mobile category and -1 for NONET.
        int result = -1;

        // The log line makes its own getAPNType call, so the logged value can differ from the one
        // switched on if the network changes between the two calls.
        Log.i(TAG, "checkNetType, getAPNType: " + getAPNType(context));
        switch (getAPNType(context)) {
            case WIFI:
                result = 2;
                break;
            case CMNET:
            case CMWAP:
                result = 1;
                break;

            default:
                break;
        }

        return result;
    }

    public static String checkNetworkType(Context context) {
        String result = null;

        // Every enum value has a case, so the result is always "WIFI", "MOBILE" or "DISCONNECT".
        switch (getAPNType(context)) {
            case WIFI:
                result = "WIFI";
                break;
            case CMNET:
            case CMWAP:
                result = "MOBILE";
                break;
            case NONET:
                result = "DISCONNECT";
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Check whether url is reachable.
     */
    public static boolean CheckInternetReachable(String url, int count, int timeout) {
        Log.i(TAG, "Begin check whether URL is reachable.");
        boolean result = true;
        InputStream is = null;
        BufferedReader br;
        try {
            // A malformed URL throws MalformedURLException, which the generic handler below turns
            // into false; only the host is pinged, so scheme, port and path are ignored.
            URL theUrl = new URL(url);
            String domain = theUrl.getHost();
            // ping target for count times, timeout in per second.
            Log.i(TAG, "Check whether domain: " + domain + " is reachable.");
            // count sets how many echo requests ping sends and timeout sets the overall deadline
            // in seconds; count 3 and timeout 5 give "ping -c 3 -w 5 <host>". The host text goes
            // into the command unchanged.
            Process p = Runtime.getRuntime().exec("ping -c " + count + " -w " + timeout + " " +
                    domain);
            is = p.getInputStream();
            br = new BufferedReader(new InputStreamReader(is));
            StringBuffer returnData = new StringBuffer();
            String line = "";
            // Output is read to the end before waitFor so the child cannot stall on a full output
            // pipe; the text is only logged.
            while ((line = br.readLine()) != null) {
                returnData.append(line);
            }
            Log.d(TAG, "Result content : " + returnData.toString());
            int status = p.waitFor();
            // ping exits with 0 when replies arrived; any other exit status makes the result
            // false.
            if (status != 0) {
                result = false;
                Log.d(TAG, "CheckInternetReachable result = " + "failed");
            } else {
                Log.d(TAG, "CheckInternetReachable result = " + "success");
            }
        } catch (InterruptedException e) {
            Log.d(TAG, "CheckInternetReachable result = " + "CheckInternetReachable " +
                    "InterruptedException: " + e.getMessage());
        } catch (Exception e) {
            Log.d(TAG, "CheckInternetReachable result = " + "Exception " + "IOException: " + e
                    .getMessage());
            result = false;
        }

        return result;
    }

    /**
     * Check whether input url is valid.
     */
    public static boolean isValidUrl(String url) {
        URI urlNet = null;
        try {
            // URI parsing accepts relative and scheme-less strings, so the host and scheme checks
            // below do the filtering; a parse error returns false.
            urlNet = new URI(url);
        } catch (URISyntaxException urlEx) {
            Log.i(TAG, "The url is invalid, Exception: " + urlEx.getMessage());
            return false;
        }

        if (urlNet.getHost() == null) {
            return false;
        } else {
            return (urlNet.getScheme().equalsIgnoreCase("http") || urlNet.getScheme().equalsIgnoreCase("https"));
        }
    }

    /**
     * get local ip address
     */
    public static String getLocalIpAddress(Context context) {
        WifiManager wifiManager;
        Context appContext = context.getApplicationContext();
        wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            // wifi is available
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (null != wifiInfo) {
                int ipAddress = wifiInfo.getIpAddress();
                // getIpAddress holds the first octet in the lowest byte, so bytes are read from
                // low to high: 0x0101A8C0 becomes 192.168.1.1.
                String ipV4Address = (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "." +
                        ((ipAddress >> 16) & 0xFF) + "."
                        + (ipAddress >> 24 & 0xFF);
                if (!"0.0.0.0".equals(ipV4Address)) {
                    return ipV4Address;
                }
            }
        }
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface networkInterface = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Returns the first non-loopback IPv4 address in enumeration order, on
                    // whatever interface it is found. IPv6 addresses are skipped, and null results
                    // when none exists or enumeration fails.
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            android.util.Log.e(TAG, "Get ip address exception: " + ex.getMessage());
        }
        return null;
    }

    public static String getMac() {
        StringBuffer localStringBuffer = new StringBuffer();
        byte[] hardwareAddress = null;
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface networkInterface = en.nextElement();
                Enumeration<InetAddress> inetAddress = networkInterface.getInetAddresses();
                InetAddress ip;
                while (inetAddress.hasMoreElements()) {
                    ip = inetAddress.nextElement();
                    // Wildcard and loopback addresses are ignored. A site-local address records
                    // its interface's hardware address and scanning continues; a global address
                    // records it and leaves this interface's address loop. The outer loop goes on
                    // either way, so the value kept belongs to the last qualifying address
                    // enumerated, and interfaces with only link-local addresses never count.
                    if (!ip.isAnyLocalAddress() && !ip.isLoopbackAddress()) {
                        if (ip.isSiteLocalAddress()) {
                            //site local address
                            hardwareAddress = networkInterface.getHardwareAddress();
                        } else if (!ip.isLinkLocalAddress()) {
                            //neither site locating address nor connection local address
                            hardwareAddress = networkInterface.getHardwareAddress();
                            break;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        if (hardwareAddress != null) {
            for (byte b : hardwareAddress) {
                // Integer.toHexString sign-extends negative bytes, so the last three characters of
                // "00" + hex + ":" keep exactly two lowercase digits and the colon: byte -16 gives
                // "fffffff0", then "f0:", and byte 5 gives "05:".
                String stringToAppend = "00" + Integer.toHexString(b) + ":";
                stringToAppend = stringToAppend.substring(stringToAppend.length() - 3);
                localStringBuffer.append(stringToAppend);
            }
            // Drops the trailing colon and turns the rest into dashes, so "0a:1b:2c:" becomes
            // "0a-1b-2c".
            return localStringBuffer.substring(0, localStringBuffer.length() - 1)
                    .replaceAll(":", "-");
        }
        return null;
    }

    @Nullable
    public static String getDeviceBindingIdentifier(Context context) {
        // From Android Q the identifier is a name-based (MD5, version 3) UUID of the Android ID
        // string, so the same ID always yields the same UUID. Earlier versions use the wlan0
        // hardware address from getMacAddress, which can be null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String androidId = Settings.System.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            return UUID.nameUUIDFromBytes(androidId.getBytes()).toString();
        } else {
            return getMacAddress();
        }
    }

    public static String getMacAddress() {
        String macInfo = null;

        try {
            Enumeration localEnumeration = NetworkInterface.getNetworkInterfaces();
            android.util.Log.d(TAG, " interfaceName = " + localEnumeration);

            while (localEnumeration.hasMoreElements()) {
                NetworkInterface localNetworkInterface = (NetworkInterface) localEnumeration
                        .nextElement();
                byte[] b = localNetworkInterface.getHardwareAddress();
                // Interfaces without a hardware address are skipped.
                if (b == null || b.length == 0) {
                    continue;
                }
                StringBuilder localStringBuilder = new StringBuilder();
                for (byte b1 : b) {
                    // %02X formats a Byte as its unsigned value in two uppercase digits, so -1
                    // gives "FF" and 10 gives "0A". Each pair is followed by a dash, and the
                    // trailing dash is removed below.
                    localStringBuilder.append(String.format("%02X-", b1));
                }
                if (localStringBuilder.length() > 0) {
                    localStringBuilder.deleteCharAt(localStringBuilder.length() - 1);
                }

                String str = localStringBuilder.toString();
                String interfaceName = localNetworkInterface.getName();

                // Only the interface named wlan0 is kept; other interfaces are formatted and
                // discarded, so without wlan0 the result is null.
                if (interfaceName.equals("wlan0")) {
                    macInfo = str;
                }
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        }

        return macInfo;
    }
}
