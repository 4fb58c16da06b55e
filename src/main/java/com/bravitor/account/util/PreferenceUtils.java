/*
 * Static wrapper over the default SharedPreferences of one Context, which initPreferenceUtils must
 * store first. Until then, every getter returns its default, every setter does nothing and hasKey
 * returns false. Writes use commit, which saves synchronously. setPrefJsonNoWriteOver treats one
 * string entry as a JSON map and changes a single key inside it.
 */
package com.bravitor.account.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceUtils {
    public static final String CUR_ACCOUNT = "cur_account";
    public static final String LOGINSTATUS = "login_status";

    /**
     * Checked by every method except clearPreference, which works on the SharedPreferences it is
     * passed.
     */
    private static Context mContext = null;

    public static void initPreferenceUtils(Context context) {
        mContext = context;
    }

    public static String getPrefString(String key, String defaultValue) {
        if (mContext == null) {
            return defaultValue;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        // As SharedPreferences does for each typed getter, a key stored under a different type
        // throws ClassCastException instead of returning the default.
        return settings.getString(key, defaultValue);
    }
    
    /**
     * 把jsonValue以jsonKey存入key对应的json格式Preferences数据中，保留其它已有的键
     */
    public static void setPrefJsonNoWriteOver(String key, String jsonKey, JSONObject jsonValue) {
        if (jsonKey == null || mContext == null || jsonValue == null) {
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Reads the stored map, or "{}" when the key is absent, then puts jsonValue under jsonKey
        // and writes the whole map back. Example: stored {"7":{...}} plus jsonKey "9" gives both
        // entries; jsonKey "7" again replaces that entry only.
        String orgValue = settings.getString(key, "{}");
        try {
            JSONObject jsonObject = new JSONObject(orgValue);
            jsonObject.put(jsonKey, jsonValue);
            settings.edit().putString(key, jsonObject.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public static void setPrefString(String key, String value) {
        if (mContext == null) {
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        settings.edit().putString(key, value).commit();
    }

    public static boolean getPrefBoolean(String key, boolean defaultValue) {
        if (mContext == null) {
            return defaultValue;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        return settings.getBoolean(key, defaultValue);
    }

    public static boolean hasKey(String key) {
        if (mContext == null) {
            return false;
        } else {
            return PreferenceManager.getDefaultSharedPreferences(mContext).contains(key);
        }
    }

    public static void setPrefBoolean(String key, boolean value) {
        if (mContext == null) {
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        settings.edit().putBoolean(key, value).commit();
    }


    public static void setPrefInt(String key, int value) {
        if (mContext == null) {
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        settings.edit().putInt(key, value).commit();
    }

    public static int getPrefInt(String key, int defaultValue) {
        if (mContext == null) {
            return defaultValue;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        return settings.getInt(key, defaultValue);
    }

   
    public static void setPrefFloat(String key, float value) {
        if (mContext == null) {
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        settings.edit().putFloat(key, value).commit();
    }

    public static float getPrefFloat(String key, float defaultValue) {
        if (mContext == null) {
            return defaultValue;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        return settings.getFloat(key, defaultValue);
    }

   
    public static void setSettingLong(String key, long value) {
        if (mContext == null) {
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        settings.edit().putLong(key, value).commit();
    }

    public static long getPrefLong(String key, long defaultValue) {
        if (mContext == null) {
            return defaultValue;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        return settings.getLong(key, defaultValue);
    }
    

    /**
     * Removes every key from the given preferences and commits at once.
     */
    public static void clearPreference(SharedPreferences p) {
        final SharedPreferences.Editor editor = p.edit();
        editor.clear();
        editor.commit();
    }
}
