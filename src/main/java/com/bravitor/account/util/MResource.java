/*
 * Looks up a resource id by type and name in the calling context's own package; a name that does
 * not exist gives 0.
 */
package com.bravitor.account.util;

import android.content.Context;

public class MResource {

    public static int getIdByName(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
