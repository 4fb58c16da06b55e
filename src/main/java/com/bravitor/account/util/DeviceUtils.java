/*
 * Reads device facts for reporting: the OS release, manufacturer, brand and model from Build, the
 * Android ID from secure settings, and the Wi-Fi MAC address.
 */
package com.bravitor.account.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

public class DeviceUtils {

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 读取失败时返回空串
     */
    public static String getMacAddress(Context context) {
        // Any failure, such as a missing Wi-Fi service or a security error, yields an empty string
        // instead of an exception, and a null address also becomes empty, so this method never
        // returns null.
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            return mac == null ? "" : mac;
        } catch (Exception e) {
            return "";
        }
    }
}
