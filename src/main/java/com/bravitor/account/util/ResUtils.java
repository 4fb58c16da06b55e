/*
 * Resolves layout, id, string and drawable ids by name against a package set through setPkgName;
 * every lookup shares the stored context and package name.
 */
package com.bravitor.account.util;

import android.content.Context;

/**
 * 按名字查找资源id，包名由 setPkgName 设置
 */
public class ResUtils {

    private static Context mContext;
    private static String mPkgName;

    public static void setPkgName(Context context, String packageName) {
        // Only the application context is kept, so the static field does not hold on to an
        // activity.
        mContext = context.getApplicationContext();
        mPkgName = packageName;
    }

    private static int getResId(String name, String type) {
        // setPkgName must run first or mContext is null and this throws; a name not found in the
        // package gives 0.
        return mContext.getResources().getIdentifier(name, type, mPkgName);
    }

    public static int getLayout(String name) {
        return getResId(name, "layout");
    }

    public static int getId(String name) {
        return getResId(name, "id");
    }

    public static int getString(String name) {
        return getResId(name, "string");
    }

    public static int getDrawable(String name) {
        return getResId(name, "drawable");
    }
}
