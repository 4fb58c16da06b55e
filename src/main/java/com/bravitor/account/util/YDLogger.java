/*
 * Writes debug messages to logcat and can also append them to a file at the root of external
 * storage. self is gated by two static flags: debug for logcat and traceLogging for the file.
 * traceLogging() enables file output only when that file already exists, and it then also forces
 * debug on. user always logs, whatever the flags.
 */
package com.bravitor.account.util;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class YDLogger {

    /**
     * File name under the external storage root; whether this file exists decides if trace logging
     * is turned on.
     */
    private static final String BEHIND_DOOR_TAG = "YdAccount.tag";
    private static final String DETAG = "hzYD";
    public static boolean debug = false;
    private static boolean traceLogging = false;

    public static void user(String msg) { Log.d(DETAG,msg); }
    /**
     * pInfo is always empty, so each message gets a trailing space.
     */
    public static void self(String msg) {
        String pInfo="";

        if(debug) {
            Log.d(  DETAG, msg +" "+pInfo);
        }

        if(traceLogging) {
            appendLog2File(DETAG, msg+" "+pInfo);
        }
    }

    public static void self(String msg, Throwable t) {
        String pInfo="";
        if(debug) {
            Log.d(DETAG, msg +"\n"+pInfo, t);
        }
        if(traceLogging) {
            appendLog2File(DETAG, msg+"\n"+pInfo, t);
        }
    }

    private static void appendLog2File(String tag, String msg) {
        appendLog2File(tag, msg, null);
    }

    /**
     * Builds one entry of timestamp, tag and message separated by four spaces, plus "StackTrace:"
     * and the trace when one is given. It returns silently when storage is not mounted, and
     * swallows write errors.
     */
    private static void appendLog2File(String tag, String msg, Throwable tr) {
        String sdRootPath = getSDPath();
        if(TextUtils.isEmpty(sdRootPath)) {
            return;
        }

        // The locale is fixed so timestamps look the same whatever the device locale.
        SimpleDateFormat dateFm = new SimpleDateFormat("yyyy-MM-dd-HH-mm:ss:SSS",
                Locale.CHINA);
        String dateTime = dateFm.format(new Date());
        StringBuffer logInfo = new StringBuffer();
        logInfo.append(dateTime);
        logInfo.append("    ");
        logInfo.append(tag);
        logInfo.append("    ");
        logInfo.append(msg);
        logInfo.append("\n");

        if(tr != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            tr.printStackTrace(pw);
            StringBuffer st=sw.getBuffer();
            logInfo.append("StackTrace:");
            logInfo.append(st);
            logInfo.append("\n");
        }

        FileWriter fw = null;
        try {
            // The writer is opened in append mode, so each call adds an entry rather than
            // overwriting the file.
            String filePath = sdRootPath+File.separator+BEHIND_DOOR_TAG;
            //以附加的方式打开文件
            fw = new FileWriter(filePath, true);
            fw.write(logInfo.toString());
            fw.close();
        } catch (Exception e) {
        } finally {
            try {
                fw.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Call this before relying on file output, since traceLogging starts false. If the file
     * exists, debug becomes true (it stays true if it already was); this method never switches
     * debug off.
     */
    public static void traceLogging() {
        String sdRootPath = getSDPath();
        if(TextUtils.isEmpty(sdRootPath)) {
            traceLogging = false;
            return;
        }
        String file = getSDPath()+ File.separator+ BEHIND_DOOR_TAG;
        File f = new File(file);
        if(f.exists()) {
            traceLogging = true;
            debug = debug?debug:traceLogging;
        } else {
            traceLogging = false;
        }
    }

    /**
     * An empty string means storage is not mounted, and callers then skip file logging.
     */
    private static String getSDPath() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED); //判断sd卡是否存在
        if(sdCardExist)
        {
            sdDir = Environment.getExternalStorageDirectory();//获取根目录
        }
        if(sdDir != null) {
            return sdDir.toString();
        } else {
            return "";
        }
    }


}
