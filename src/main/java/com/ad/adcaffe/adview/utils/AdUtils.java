/*
 * Reads device and network facts through Android system services and java.net network interfaces.
 * Each method stands alone with no shared state. Most of them turn exceptions and missing services
 * into CONNECTION_UNKNOWN, an empty string or null; getDeviceType and convertAllChineseCharToUTF8
 * let their exceptions through. The Wi-Fi access point and SSID getters share getWifiInfo.
 */
package com.ad.adcaffe.adview.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Collections;

import net.vallara.ads.common.utils.Utils;

/**
 * Device and network facts that AdCaffe sends with its ad requests. Each returns an empty or
 * unknown value when the system does not tell.
 */
public class AdUtils {

    // Connection types of an ad request's device.
    public static final int CONNECTION_UNKNOWN = 0;
    public static final int CONNECTION_ETHERNET = 1;
    public static final int CONNECTION_WIFI = 2;
    public static final int CONNECTION_CELLULAR = 3;

    // Device types of an ad request's device.
    public static final int DEVICE_PHONE = 4;
    public static final int DEVICE_TABLET = 5;

    public static int getNetworkType(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // A network that exists but is not connected counts as unknown, the same as having no
            // network.
            if (info == null || !info.isConnected()) {
                return CONNECTION_UNKNOWN;
            }
            // Other network types, such as Bluetooth or VPN, map to unknown.
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return CONNECTION_WIFI;
                case ConnectivityManager.TYPE_ETHERNET:
                    return CONNECTION_ETHERNET;
                case ConnectivityManager.TYPE_MOBILE:
                    return CONNECTION_CELLULAR;
                default:
                    return CONNECTION_UNKNOWN;
            }
        } catch (Exception e) {
            return CONNECTION_UNKNOWN;
        }
    }

    public static String getCarrierName(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String name = manager.getNetworkOperatorName();
            // Empty when there is no operator name, or on any exception such as a missing
            // telephony service.
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The first address of this device that is not a loopback one, IPv4 or IPv6 as asked.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // Comparing the instanceof result with useIPv4 selects IPv4 addresses when it
                    // is true and IPv6 when it is false; the first match in the system's listing
                    // order wins.
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == useIPv4) {
                        String host = address.getHostAddress();
                        // An IPv6 address may carry a zone after '%'; fe80::1%wlan0 is returned as
                        // fe80::1.
                        int scope = host.indexOf('%');
                        return scope < 0 ? host : host.substring(0, scope);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when no address matches or the listing throws.
        return "";
    }

    public static int getDeviceType(Context context) {
        // Masking keeps only the size bits of screenLayout. Large and xlarge screens count as
        // tablets; small, normal and undefined count as phones.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? DEVICE_TABLET : DEVICE_PHONE;
    }

    /**
     * Hardware address of the Wi-Fi interface, as "aa:bb:cc:dd:ee:ff".
     */
    public static String getMacAddress(Context context) {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            // Empty when there is no interface named wlan0 or it has no hardware address.
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : mac) {
                if (builder.length() > 0) {
                    builder.append(':');
                }
                // Each byte becomes two lowercase hex digits, so 10 and 255 give 0a and ff, joined
                // by colons.
                builder.append(String.format("%02x", b & 0xFF));
            }
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Address (BSSID) of the Wi-Fi access point the device is connected to.
     */
    public static String getWifiMac(Context context) {
        WifiInfo info = getWifiInfo(context);
        // Empty when the Wi-Fi info is unavailable or has no BSSID.
        return info == null || info.getBSSID() == null ? "" : info.getBSSID();
    }

    public static String getSsid(Context context) {
        WifiInfo info = getWifiInfo(context);
        return info == null || info.getSSID() == null ? "" : info.getSSID();
    }

    private static WifiInfo getWifiInfo(Context context) {
        try {
            // Uses the application context, so the Wi-Fi manager keeps no reference to an
            // activity.
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return manager.getConnectionInfo();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getProcessName() {
        return Utils.getProcessName();
    }

    /**
     * Percent-encodes (UTF-8) every character outside printable ASCII, so the text can be sent as
     * an HTTP header value.
     */
    public static String convertAllChineseCharToUTF8(String text) throws Exception {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            // Steps by code point, so a character made of a surrogate pair is encoded whole, as
            // one four-byte UTF-8 sequence.
            int end = i + Character.charCount(codePoint);
            // Control characters up to 0x1f, and everything from DEL (0x7f) up, are encoded; "é"
            // becomes %C3%A9. A space never reaches URLEncoder, so it stays a space rather than
            // turning into +.
            if (codePoint <= 0x1f || codePoint >= 0x7f) {
                builder.append(URLEncoder.encode(text.substring(i, end), "UTF-8"));
            } else {
                builder.append((char) codePoint);
            }
            i = end;
        }
        return builder.toString();
    }
}
