/*
 * Collects package and device details. getSign hashes the app's first signing certificate, the
 * version getters read the installed PackageInfo, and mapToString builds a key-sorted key=value
 * query string. buildExt gathers these, plus device and SIM data, into one JSON string. getSign
 * and the version getters print any exception and return an empty string.
 */
package com.bravitor.account.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageUtils {
    /**
     * Returns the MD5 of signatures[0] as lowercase hex, two digits per byte, so 32 characters.
     * Any failure, including an app with no signatures, yields "".
     */
    public static String getSign(Context context) {
        String resstr = "";
        try {
            String packNameString = context.getPackageName();
            PackageInfo packageInfoObject = context.getPackageManager().getPackageInfo(packNameString, PackageManager.GET_SIGNATURES);
            byte[] data = packageInfoObject.signatures[0].toByteArray();
            MessageDigest dist = MessageDigest.getInstance("MD5");
            dist.update(data);
            byte[] result = dist.digest();
            String hs = "";
            for (int i = 0; i < result.length; i++) {
                // Masking with 0xFF maps a negative byte into 0..255, and single digits get a
                // leading zero. Byte -1 gives "ff"; byte 10 gives "a", padded to "0a".
                String stmp = Integer.toHexString(result[i] & 0xFF);
                if (stmp.length() == 1)
                    hs += ("0" + stmp);
                else
                    hs += stmp;
            }
            resstr = hs.toLowerCase(Locale.ENGLISH);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resstr;
    }

    /**
     * 获得包名
     */

    public static String getPackageName(Context ctx) {
        if (ctx != null) {
            return ctx.getPackageName();
        } else {
            return "";
        }
    }

    /**
     * 获得版本名
     */

    public static String getVersionName(Context context) {
        // 获取packagemanager的实例
        String version = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = packInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * 获得版本号
     */
    public static String getVersionCode(Context context) {
        // 获取packagemanager的实例
        String versionCode = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // versionCode is an int, so concatenating it with "" gives its decimal text; for
            // example, 12 becomes "12".
            versionCode = "" + packInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Sorts entries by key so the output does not depend on HashMap order, which means keys must
     * be non-null Strings. Values are added by string concatenation, so a null value prints as
     * null. Example: {b=2, a=1} gives "a=1&b=2".
     */
    public static String mapToString(HashMap params) {
        List<Map.Entry<String, Object>> list = new ArrayList<Map.Entry<String, Object>>(params.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> o1, Map.Entry<String, Object> o2) {
                return (o1.getKey()).compareTo(o2.getKey());
            }
        });

        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, Object> mapping : list) {
            sb.append(mapping.getKey() + "=" + mapping.getValue());
            sb.append("&");
        }
        // Drops the trailing "&". Math.max keeps the end index at 0 for an empty map, so the
        // result is "" rather than an exception.
        return sb.toString().substring(0, Math.max(sb.length() - 1, 0));
    }

    public static String buildExt(Context ctx) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("sdkVersion", "PAY100302");
            obj.put("osVersion", DeviceUtils.getOSVersion());
            obj.put("manufacturer", DeviceUtils.getManufacturer());
            obj.put("brand", DeviceUtils.getBrand() + "|" + DeviceUtils.getModel());
            obj.put("androidId", DeviceUtils.getAndroidId(ctx));
            // imei1 and imsi1 are preset to "" so both keys exist even when the SIM lists are null
            // or empty.
            obj.put("imei1", "");
            obj.put("imsi1", "");

            List<String> imeiList = SimInfoUtils.getImeiList(ctx);
            if (imeiList != null && !imeiList.isEmpty()) {
                // Only a list of exactly two entries fills both slots; any other non-empty size
                // reports just the first entry.
                if (imeiList.size() == 2) {
                    obj.put("imei1", imeiList.get(0));
                    obj.put("imei2", imeiList.get(1));
                } else {
                    obj.put("imei1", imeiList.get(0));
                }
            }

            List<String> imsiList = SimInfoUtils.getImsiList(ctx);
            if (imsiList != null && !imsiList.isEmpty()) {
                if (imsiList.size() == 2) {
                    obj.put("imsi1", imsiList.get(0));
                    obj.put("imsi2", imsiList.get(1));
                } else {
                    obj.put("imsi1", imsiList.get(0));
                }
            }

            obj.put("mac", DeviceUtils.getMacAddress(ctx));

            obj.put("platform", 2);

            obj.put("apkSign", getSign(ctx));
            obj.put("packageName", getPackageName(ctx));
            obj.put("channelId", MutilChannelPackageUtils.getChannelFromMeta(ctx));
            obj.put("YDAccountUserId", "");
            obj.put("appVersion", getVersionName(ctx));
            obj.put("appVersionCode", getVersionCode(ctx));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }
}
