/*
 * Reads a channel id from the installed APK by scanning its zip entries for the first name that
 * starts with META-INF/YDChannel_ and keeping the text after that prefix's underscore. It returns
 * "" when no entry matches and "error" when the file cannot be read.
 */
package com.bravitor.account.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MutilChannelPackageUtils {
    /**
     * 从APK中META-INF/YDChannel_文件名获取渠道号，没有返回空串，读取失败返回“error”
     */
    public static String getChannelFromMeta(Context ctx) {
        String channelId = "";
        ApplicationInfo appinfo = ctx.getApplicationInfo();
        String sourceDir = appinfo.sourceDir;
        String ret = "";
        ZipFile zipfile = null;
        try {
            // The ZipFile(String) throws IOException if the file does not exist.
            zipfile = new ZipFile(sourceDir);
            Enumeration<?> entries = zipfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = ((ZipEntry) entries.nextElement());
                String entryName = entry.getName();
                if (entryName.startsWith("META-INF/YDChannel_")) {
                    ret = entryName;
                    break;
                }
            }
        } catch (IOException e) {
            channelId = "error";
            e.printStackTrace();
        } finally {
            try {
                if (zipfile != null) {
                    zipfile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Example: "META-INF/YDChannel_abc_1" splits with split[0] "META-INF/YDChannel", so the
        // substring gives "abc_1" and later underscores are kept. An unmatched or unreadable APK
        // leaves ret as "", and a name ending right after the prefix splits to one part; both
        // leave channelId unchanged.
        String[] split = ret.split("_");
        if (split != null && split.length >= 2) {
            channelId = ret.substring(split[0].length()+1);
        }

        return channelId;
    }
}
