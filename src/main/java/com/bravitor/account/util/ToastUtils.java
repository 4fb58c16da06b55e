/*
 * Shows toasts through one shared Toast that is created on first use and reused afterwards, so a
 * new message replaces the text of the visible toast instead of queueing another. hideToast
 * cancels it but keeps the reference, so later calls keep reusing the same object.
 */
package com.bravitor.account.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    /**
     * Built with the context and duration of the first show call; later calls only change the
     * text. For example, showLong after showShort still uses the short duration.
     */
    private static Toast toast;

    public static void showShort(Context context, CharSequence text) {
        if (toast == null) {
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
        }
        toast.show();
    }

    /**
     * Resource text is resolved through the toast's own context, which is the one from the first
     * call.
     */
    public static void showShort(Context context, int resId) {
        if (toast == null) {
            toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
        } else {
            toast.setText(resId);
        }
        toast.show();
    }

    public static void showLong(Context context, CharSequence text) {
        if (toast == null) {
            toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        } else {
            toast.setText(text);
        }
        toast.show();
    }

    public static void showLong(Context context, int resId) {
        if (toast == null) {
            toast = Toast.makeText(context, resId, Toast.LENGTH_LONG);
        } else {
            toast.setText(resId);
        }
        toast.show();
    }

    /**
     * The duration argument takes effect only when the toast does not yet exist.
     */
    public static void show(Context context, CharSequence text, int duration) {
        if (toast == null) {
            toast = Toast.makeText(context, text, duration);
        } else {
            toast.setText(text);
        }
        toast.show();
    }

    public static void show(Context context, int resId, int duration) {
        if (toast == null) {
            toast = Toast.makeText(context, resId, duration);
        } else {
            toast.setText(resId);
        }
        toast.show();
    }

    /**
     * The cancelled toast stays cached, so the next show call shows it again with new text.
     */
    public static void hideToast() {
        if (toast != null) {
            toast.cancel();
        }
    }

}
