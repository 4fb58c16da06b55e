/*
 * Collects the device IMEIs and subscriber IMSIs of a phone that may hold two SIM cards, plus the
 * SIM and network operator strings. getImeiList and getImsiList first query a TelephonyManager for
 * each name in mServiceNames through TelephonyManagerFactory. They then call four reflection-based
 * readers, each trying one set of hidden dual-SIM APIs and returning null when that API is absent
 * or fails. Every candidate must pass validNumber, and results are merged through a HashMap so
 * duplicates collapse. No state is kept between calls beyond the fixed service-name table.
 */
package com.bravitor.account.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimInfoUtils {

    private static final String SPREAD_DOUBLE_SIM_SERVICE_NAME = "SpreadDoubleSim";
    /**
     * Tried in order by the IMEI and IMSI loops. The last entry is not looked up directly;
     * TelephonyManagerFactory resolves it to a real service name through reflection.
     */
    private static String[] mServiceNames = {
            "phone",
            "phone1",
            "phone2",
            SPREAD_DOUBLE_SIM_SERVICE_NAME
    };


    /**
     * Returns null both for a null context and for a service that is not a TelephonyManager, so
     * callers need only one null check.
     */
    private static TelephonyManager getTelephonyManager(final Context mContext) {
        if (mContext == null) return null;
        final Object managerObj = mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (managerObj instanceof TelephonyManager) {
            return (TelephonyManager) managerObj;
        }
        return null;
    }

    /**
     * Same as the one-argument form but for any service name; getSystemService returns null for a
     * name the device does not register, which ends up as null here too.
     */
    private static TelephonyManager getTelephonyManager(final Context mContext, String name) {
        if (mContext == null) return null;
        final Object managerObj = mContext.getSystemService(name);
        if (managerObj instanceof TelephonyManager) {
            return (TelephonyManager) managerObj;
        }
        return null;
    }

    /**
     * Returns the distinct valid IMEIs, or an empty list if none is found. The first loop shares
     * one try, so an exception on one service name skips the remaining names; each reader below
     * swallows its own exceptions, so one failing source never stops the others.
     */
    public static List<String> getImeiList(final Context mContext) {
        Map<String,String> imeiMap = new HashMap<String,String>();
        List<String> imeiList = new ArrayList<String>();
        List<String> tmpList = new ArrayList<String>();
        String imei;
        try {
            // normal phone
            for (String name : mServiceNames) {
                TelephonyManager tm = TelephonyManagerFactory.factory(mContext, name);
                if (tm != null) {
                    // getDeviceId may throw without phone-state permission; the catch below then
                    // ends the whole loop.
                    imei = tm.getDeviceId();
                    if (imei != null && validNumber(imei.trim())) {
                        tmpList.add(imei);
                    }
                }
            }
        } catch (Exception e) { }

        List<String> imeis;
        // A reader returns null on failure, or a list of at most two values that are already
        // trimmed and validated; both null and empty lists are skipped.
        imeis = getQualcommDoubleSimNumber(mContext, SIM_INFO_TYPE_IMEI);
        if (imeis != null && imeis.size() > 0) {
            tmpList.addAll(imeis);
        }

        imeis = getMtkDoubleSimNumber(mContext, SIM_INFO_TYPE_IMEI);
        if (imeis != null && imeis.size() > 0) {
            tmpList.addAll(imeis);
        }

        imeis = getMtkSecondDoubleSimNumber(mContext, SIM_INFO_TYPE_IMEI);
        if (imeis != null && imeis.size() > 0) {
            tmpList.addAll(imeis);
        }

        imeis = getAndroidLDoubleSimNumber(mContext, SIM_INFO_TYPE_IMEI);
        if (imeis != null && imeis.size() > 0) {
            tmpList.addAll(imeis);
        }
        //removeDuplicates
        for (String item : tmpList) {
            // Map keys act as a set: if the plain service and a dual-SIM reader both report the
            // same IMEI for slot 0, only one entry survives.
            if (item != null && validNumber(item.trim())) {
                imeiMap.put(item,"");
            }
        }
        // The order is the HashMap's iteration order, so the first element is not guaranteed to be
        // slot 1.
        for (String key : imeiMap.keySet()) {
            imeiList.add(key);
        }
        return imeiList;
    }

    /**
     * Mirrors getImeiList for subscriber IDs; a slot without a SIM gives a null or invalid value,
     * which the checks below drop.
     */
    public static List<String> getImsiList(final Context mContext) {
        Map<String,String> imsiMap = new HashMap<String,String>();
        List<String> imsiList = new ArrayList<String>();
        List<String> tmpList = new ArrayList<String>();
        String imsi;
        try {
            // normal phone
            for (String name : mServiceNames) {
                TelephonyManager tm = TelephonyManagerFactory.factory(mContext, name);
                if (tm != null) {
                    imsi = tm.getSubscriberId();
                    if (imsi != null && validNumber(imsi.trim())) {
                        tmpList.add(imsi);
                    }
                }
            }
        } catch (Exception e) { }

        List<String> imsis;
        imsis = getQualcommDoubleSimNumber(mContext, SIM_INFO_TYPE_IMSI);
        if (imsis != null && imsis.size() > 0) {
            tmpList.addAll(imsis);
        }

        imsis = getMtkDoubleSimNumber(mContext, SIM_INFO_TYPE_IMSI);
        if (imsis != null && imsis.size() > 0) {
            tmpList.addAll(imsis);
        }

        imsis = getMtkSecondDoubleSimNumber(mContext, SIM_INFO_TYPE_IMSI);
        if (imsis != null && imsis.size() > 0) {
            tmpList.addAll(imsis);
        }

        imsis = getAndroidLDoubleSimNumber(mContext, SIM_INFO_TYPE_IMSI);
        if (imsis != null && imsis.size() > 0) {
            tmpList.addAll(imsis);
        }
        //removeDuplicates
        for (String item : tmpList) {
            if (item != null && validNumber(item.trim())) {
                imsiMap.put(item, "");
            }
        }
        for (String key : imsiMap.keySet()) {
            imsiList.add(key);
        }
        return imsiList;
    }

    /**
     * True when every character equals the first, e.g. "000000000000000" gives true and
     * "012000000000000" gives false. An empty string gives true because the loop never runs.
     */
    private static Boolean validNumberSame(String in) {
        if(in == null) {
            return false;
        }
        char firstchar='0';
        if (in.length()> 0) {
            firstchar = in.charAt(0);
        }
        Boolean issame = true;
        for (int i = 0; i < in.length(); i++) {
            char ch = in.charAt(i);
            if(firstchar != ch) {
                issame = false;
                break;
            }
        }
        return issame;
    }
    /**
     * Accepts lengths 11 to 19 inclusive that are not one repeated character. A 15-character IMEI
     * such as "356938035643809" passes; a 10-character value fails the length test. Characters are
     * not checked to be digits.
     */
    private static Boolean validNumber(String in) {
        if(in == null) {
            return false;
        }


        // The length is taken before trimming, so callers trim first.
        Integer LEN = in.length();
        if(LEN >10 && LEN <20  && !validNumberSame(in.trim())) {
            return true;
        }
        return false;

    }
    /**
     * Selects which identifier a reader fetches. With any other value getMtkDoubleSimNumber
     * returns null, because the method name stays empty and the lookup throws; the other readers
     * return an empty list.
     */
    private static final int SIM_INFO_TYPE_IMEI = 0;
    private static final int SIM_INFO_TYPE_IMSI = 1;

    /**
     * Reads both slots through per-slot methods on TelephonyManager that take a slot index. The
     * slot indices come from static fields on the internal Phone class, or 0 and 1 when those
     * fields are missing.
     */
    private static List<String> getMtkDoubleSimNumber(final Context mContext,
                                                      final int simInfoType) {
        try {
            Class<?> c;
            Method m;
            String infoMethodName = "";
            String info_1 ="";
            String info_2 ="";
            Integer simId_1;
            Integer simId_2;
            TelephonyManager tm = getTelephonyManager(mContext);
            if (tm == null) {
                return null;
            }
            // If this class is absent, control goes to the outer catch and the reader returns
            // null; the inner catch only covers missing fields.
            c = Class.forName("com.android.internal.telephony.Phone");
            try {
                Field fields1 = c.getField("GEMINI_SIM_1");
                fields1.setAccessible(true);
                simId_1 = (Integer) fields1.get(null);

                Field fields2 = c.getField("GEMINI_SIM_2");
                fields2.setAccessible(true);
                simId_2 = (Integer) fields2.get(null);
            } catch (Exception e) {
                simId_1 = 0;
                simId_2 = 1;
            }

            if (simInfoType == SIM_INFO_TYPE_IMEI) {
                infoMethodName = "getDeviceIdGemini";
            } else if (simInfoType == SIM_INFO_TYPE_IMSI) {
                infoMethodName = "getSubscriberIdGemini";
            }

            m =  TelephonyManager.class.getDeclaredMethod(infoMethodName, int.class);
            // A null result makes trim throw, so the reader returns null even if the other slot
            // holds a valid value.
            info_1 = ((String) m.invoke(tm, simId_1)).trim();
            info_2 = ((String) m.invoke(tm, simId_2)).trim();
            List<String> infoList = new ArrayList<String>();

            if (validNumber(info_1)) {
                infoList.add(info_1);
            }
            if (validNumber(info_2)) {
                infoList.add(info_2);
            }
            return infoList;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Instead of per-slot getters, gets a separate TelephonyManager for each slot from
     * getDefault(int), then calls the ordinary getters on each one.
     */
    private static List<String> getMtkSecondDoubleSimNumber(final Context mContext,
                                                            final int simInfoType) {
        try {
            Class<?> c;
            String imei_1 = "";
            String imei_2 = "";
            Integer simId_1;
            Integer simId_2;
            TelephonyManager tm = getTelephonyManager(mContext);
            if (tm == null) {
                return null;
            }
            c = Class.forName("com.android.internal.telephony.Phone");
            try {
                Field fields1 = c.getField("GEMINI_SIM_1");
                fields1.setAccessible(true);
                simId_1 = (Integer) fields1.get(null);

                Field fields2 = c.getField("GEMINI_SIM_2");
                fields2.setAccessible(true);
                simId_2 = (Integer) fields2.get(null);
            } catch (Exception e) {
                simId_1 = 0;
                simId_2 = 1;
            }
            Method mx = TelephonyManager.class.getMethod("getDefault", int.class);
            TelephonyManager tm1 = (TelephonyManager) mx.invoke(tm, simId_1);
            TelephonyManager tm2 = (TelephonyManager) mx.invoke(tm, simId_2);
            if (simInfoType == SIM_INFO_TYPE_IMEI) {
                // A null ID from either slot throws here, and the whole reader returns null.
                imei_1 = tm1.getDeviceId().trim();
                imei_2 = tm2.getDeviceId().trim();
            } else if (simInfoType == SIM_INFO_TYPE_IMSI) {
                imei_1 = tm1.getSubscriberId().trim();
                imei_2 = tm2.getSubscriberId().trim();
            }

            List<String> imeis = new ArrayList<String>();
            if (validNumber(imei_1)) {
                imeis.add(imei_1);
            }
            if (validNumber(imei_2)) {
                imeis.add(imei_2);
            }
            return imeis;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Takes slot indices from PhoneConstants (falling back to 0 and 1) and calls the
     * getDeviceId(int) or getSubscriberId(int) overloads on the default TelephonyManager.
     */
    private static List<String> getAndroidLDoubleSimNumber(final Context mContext,
                                                           final int simInfoType) {
        try {
            Class<?> c;
            Method m;
            String imei_1 = "";
            String imei_2 = "";
            Integer simId_1;
            Integer simId_2;
            TelephonyManager tm = getTelephonyManager(mContext);
            if (tm == null) {
                return null;
            }
            c = Class.forName("com.android.internal.telephony.PhoneConstants");
            try {
                Field fields1 = c.getField("SIM_ID_1");
                fields1.setAccessible(true);
                simId_1 = (Integer) fields1.get(null);

                Field fields2 = c.getField("SIM_ID_2");
                fields2.setAccessible(true);
                simId_2 = (Integer) fields2.get(null);
            } catch (Exception e) {
                simId_1 = 0;
                simId_2 = 1;
            }
            if (simInfoType == SIM_INFO_TYPE_IMEI) {
                m = TelephonyManager.class.getDeclaredMethod("getDeviceId", int.class);
                imei_1 = ((String) m.invoke(tm, simId_1)).trim();
                imei_2 = ((String) m.invoke(tm, simId_2)).trim();

            } else if (simInfoType == SIM_INFO_TYPE_IMSI){
                m = TelephonyManager.class.getDeclaredMethod("getSubscriberId", int.class);
                imei_1 = ((String) m.invoke(tm, simId_1)).trim();
                imei_2 = ((String) m.invoke(tm, simId_2)).trim();
            }

            List<String> imeis = new ArrayList<String>();
            if (validNumber(imei_1)) {
                imeis.add(imei_1);
            }
            if (validNumber(imei_2)) {
                imeis.add(imei_2);
            }
            return imeis;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses the "phone_msim" system service with fixed slots 0 and 1. It returns null when the
     * class or service is missing or any call throws, including a null context. It is public, but
     * its type constants are private, so outside callers must pass 0 or 1 directly.
     */
    public static List<String> getQualcommDoubleSimNumber(final Context mContext,
                                                          final int simInfoType) {
        // qualcomm double sim
        try {
            Class<?> cx = Class.forName("android.telephony.MSimTelephonyManager");
            Object obj = mContext.getSystemService("phone_msim");
            if (obj == null) {
                return null;
            }
            Integer simId_1 = 0, simId_2 = 1;
            Method md;
            String imei_1 = "";
            String imei_2 = "";
            if (simInfoType == SIM_INFO_TYPE_IMEI) {
                md = cx.getMethod("getDeviceId", int.class);
                imei_1 = ((String)md.invoke(obj, simId_1)).trim();
                imei_2 = ((String) md.invoke(obj, simId_2)).trim();
            } else if (simInfoType == SIM_INFO_TYPE_IMSI) {
                md = cx.getMethod("getSubscriberId", int.class);
                imei_1 = ((String)md.invoke(obj, simId_1)).trim();
                imei_2 = ((String) md.invoke(obj, simId_2)).trim();
            }
            List<String> imeis = new ArrayList<String>();
            if (validNumber(imei_1)) {
                imeis.add(imei_1);
            }
            if (validNumber(imei_2)) {
                imeis.add(imei_2);
            }
            return imeis;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Maps one entry of mServiceNames to a TelephonyManager, or null.
     */
    private static class TelephonyManagerFactory {
        public static TelephonyManager factory(final Context mContext,
                                               final String serviceName) {
            TelephonyManager tm = null;
            try {
                // For the marker name, PhoneFactory.getServiceName is asked for the telephony
                // service name at index 1, and that name is then looked up. A reflection failure,
                // or a null serviceName, is logged and yields null.
                if (serviceName.equals(SPREAD_DOUBLE_SIM_SERVICE_NAME)) {
                    Class<?> c;
                    Method m;
                    c = Class.forName("com.android.internal.telephony.PhoneFactory");
                    m = c.getMethod("getServiceName", String.class, int.class);
                    String spreadTmService = (String) m.invoke(c,
                            android.content.Context.TELEPHONY_SERVICE, 1);
                    tm = getTelephonyManager(mContext, spreadTmService);
                } else {
                    tm = getTelephonyManager(mContext, serviceName);
                }
            } catch (Exception e) {
                YDLogger.self("Invoke TelephonyManagerFactory factory fail");
            }
            return tm;
        }
    }

    /**
     * Returns an empty string when no telephony service is available, otherwise the platform's
     * value unchanged.
     */
    public static String getSimOperater(final Context context) {
        TelephonyManager tel = getTelephonyManager(context);
        if (tel == null) {
            return "";
        }
        return tel.getSimOperator();
    }

    /**
     * Same empty-string fallback as getSimOperater.
     */
    public static String getNetworkOperatorName(final Context context) {
        TelephonyManager tel = getTelephonyManager(context);
        if (tel == null) {
            return "";
        }
        return tel.getNetworkOperatorName();
    }

}
