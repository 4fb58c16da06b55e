/*
 * Holds the app ID and open key in public static fields; the getters return whatever was last
 * assigned, or null before any assignment.
 */
package com.bravitor.account.util;

public class AccountUtils {
    public static String APPID;
    public static String openKey;

    public static void setAPPID(String appid){
        APPID = appid;
    }

    public static void setOpenKey(String openKey){
        AccountUtils.openKey = openKey;
    }

    public static String getAPPID(){
        return APPID;
    }

    public static String getOpenKey(){
        return openKey;
    }

}
