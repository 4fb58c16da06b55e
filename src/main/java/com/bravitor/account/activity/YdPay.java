/*
 * Keeps the payment SDK's state in statics and hands out one lazily created instance. init stores
 * the app id and key, sets up preferences, builds a JSON blob of device and app details, and sends
 * an init request plus, until one succeeds, a device-activation request; their handlers update
 * isInitSucc and a stored activation flag. pay requires that state, validates the order, drops
 * calls that come too close together and starts the checkout activity. Results come back through
 * onPayResult to the listener kept from an accepted pay call. getExtInfo returns the device blob,
 * adding the logged-in account id if it was missing at init.
 */
package com.bravitor.account.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.bravitor.account.listener.OnYdPayListener;
import com.bravitor.account.net.HttpResponseHandler;
import com.bravitor.account.net.YdPayHttpUsage;
import com.bravitor.account.util.DeviceUtils;
import com.bravitor.account.util.MutilChannelPackageUtils;
import com.bravitor.account.util.PackageUtils;
import com.bravitor.account.util.PreferenceUtils;
import com.bravitor.account.util.SimInfoUtils;
import com.bravitor.account.util.YDLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 有点SDK核心实现类
 */
public class YdPay {

    public static String APPID = "";
    public static String DEVELOPER_KEY = "";
    /**
     * Replaced by any non-empty pay_title passed to pay, and that value stays for later calls that
     * pass an empty title.
     */
    public static String PAY_TITLE = "充值中心";
    public static final String PAY_RESULT_ACTION = "com.bravitor.account.activity.YdCheckoutActivity.action";

    /**
     * JSON text built once in init; getExtInfo may rewrite it with the account id.
     */
    private static String ExtInfo = "";
    /**
     * Written by init and again from initSdkListener's response handling, so its value can change
     * after init returns.
     */
    public static boolean isInitSucc = false;
    /**
     * Replaced only when pay gets a non-null listener, so a later call with null keeps reporting
     * to the earlier one.
     */
    private OnYdPayListener payListener;

    private static Context mContext;
    private static YdPay payObj;

    private static String YDSdkUserId = "";
    private static String sdkChannelId = "";

    /**
     * Time of the last accepted pay call; starting at 0 means the first call always clears the 200
     * ms gap.
     */
    private long lastClickTime = 0;

    public static YdPay getInstance() {
        if(payObj == null) {
            payObj = new YdPay();
        }
        return payObj;
    }

    /**
     * Any empty or null argument logs and returns before anything is stored, leaving earlier state
     * untouched.
     */
    public void init(Context ctx, String appid, String openkey) {
        if(TextUtils.isEmpty(appid) || TextUtils.isEmpty(openkey) || (ctx==null)) {
            YDLogger.self("支付SDK初始化失败，请检测传入参数是否为空");
            return;
        }
        // 记录程序运行轨迹
        YDLogger.traceLogging();
        mContext = ctx;
        APPID = appid;
        DEVELOPER_KEY = openkey;
        PreferenceUtils.initPreferenceUtils(mContext);
        // buildExt reads preferences through getYDAccountUID, so it must run after
        // initPreferenceUtils.
        ExtInfo = buildExt(ctx);
        try {
            // 初始化SDK
            YdPayHttpUsage.initSDK(appid, DEVELOPER_KEY, initSdkListener);
            // 请求激活设备
            if(!PreferenceUtils.getPrefBoolean("is_device_active", false)) {
                // The activation flag turns true only in deviceActiveListener.onSuccess, so after
                // a failure the next init sends the request again.
                YdPayHttpUsage.deviceActive(appid, DEVELOPER_KEY, deviceActiveListener);
                Log.e("hz","YdPayHttpUsage.initSDK");
            }
            // Set as soon as both requests are issued without throwing; initSdkListener can later
            // set it false when the server's statusCode is not 200.
            isInitSucc = true;
        } catch (Exception e) {
            isInitSucc = false;
            e.printStackTrace();
        }
        // closeAndroidPDialog runs only on API level 28 and above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            closeAndroidPDialog();
        }
    }

    /**
     * 激活
     */
    private HttpResponseHandler deviceActiveListener = new HttpResponseHandler() {
        @Override
        public void onSuccess(String content) {
            // Stored on any successful HTTP callback, without looking at the response body.
            PreferenceUtils.setPrefBoolean("is_device_active",true);
            Log.e("hz","deviceActiveListener:"+content);
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onFailure(int errorNo) {
            YDLogger.user("Bravitor Pay initSDK onFailure errorCode:" + errorNo);
        }
    };

    /**
     * 初始化SDK
     */
    private HttpResponseHandler initSdkListener = new HttpResponseHandler() {

        @Override
        public void onSuccess(String content) {
            Log.e("hz","initSdkListener:"+content);
            try {
                JSONObject jObj = new JSONObject(content);
                int status = jObj.getInt("statusCode");
                // A 200 status sets the flag before content and sdkFlag are read, so a missing
                // field there throws, is logged below, and leaves the flag true; malformed JSON or
                // a missing statusCode leaves the flag as it was.
                if (status == 200) {
                    isInitSucc = true;
                    JSONObject jobj = jObj.getJSONObject("content");
                    int flag = jobj.getInt("sdkFlag");
                } else {
                    isInitSucc = false;
                    String msg = jObj.getString("statusInfo");
                }
            } catch (Exception e) {
                YDLogger.user("Bravitor Pay initSDK failure, caused by " + e.getMessage());
            }
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onFailure(int errorNo) {
            YDLogger.user("Bravitor Pay initSDK onFailure errorCode:" + errorNo);
        }
    };

    /**
     * Re-reads the account id on each call while the stored one is empty, e.g. built while logged
     * out, then after login the first call writes the uid back into ExtInfo; text that isn't valid
     * JSON, such as the empty value before init, yields "{}".
     */
    public String getExtInfo() {
        try {
            JSONObject extInfoObject = new JSONObject(ExtInfo);
            String YDAccountUserId = extInfoObject.optString("YDAccountUserId");
            if (YDAccountUserId == null || YDAccountUserId.isEmpty()) {
                YDAccountUserId = getYDAccountUID();
                extInfoObject.put("YDAccountUserId", YDAccountUserId);
                ExtInfo = extInfoObject.toString();
            }
            return ExtInfo;
        } catch (JSONException e) {
            YDLogger.user("getExtInfo parse ext info error!");
        }
        return "{}";
    }


    /**
     * If no listener was ever set, the result is dropped.
     */
    public void onPayResult(int code, String msg) {
        if(payListener != null) {
            payListener.onPayResult(code,msg);
        }
    }

    /**
     * Checks run in order: title, init state, order fields, then the throttle; calls rejected
     * earlier don't move lastClickTime. The title is not sent in the intent; the checkout side can
     * only reach it through the static PAY_TITLE.
     */
    public void pay(Context ctx, String orderId, String orderName, String userId, String productNo, int rmb, String payCustomerId, String pay_title,OnYdPayListener listener) {
        if(!pay_title.isEmpty()){
            PAY_TITLE = pay_title;
        }
        boolean isInit = checkSdkInit();
        if(!isInit) {
            YDLogger.self("YdPay.pay接口调用失败，请首先调用初始化.");
            return;
        }
        boolean checked = checkExtra(orderId, orderName, userId, productNo, rmb);
        if(!checked) {
            YDLogger.self("YdPay.pay接口调用失败，请检测传入参数.");
            return;
        }
        final long curClickTime = System.currentTimeMillis();
        // Gaps up to and including 200 ms are dropped: accepted at 1000, a call at 1200 returns
        // silently, one at 1201 goes through.
        if((curClickTime - lastClickTime) <= AppConfig.WAIT_FOR_PAY_TIME) {
            return;
        }
        lastClickTime = curClickTime;
        if(listener != null) {
            payListener = listener;
        }
        Intent intent = new Intent(ctx, YdCheckoutActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("orderId", orderId);
        intent.putExtra("orderName", orderName);
        intent.putExtra("productNo", productNo);
        intent.putExtra("price", rmb);
        if (!TextUtils.isEmpty(payCustomerId)) {
            // Sent as "userpara" only when non-empty, so the receiver must handle the extra being
            // absent.
            intent.putExtra("userpara", payCustomerId);
        }
        ctx.startActivity(intent);
    }

    /**
     * 检查SDK初始化失败原因
     */
    public static boolean checkSdkInit() {
        // Only the first failing check is logged; an init failure is reported as a signature
        // configuration problem.
        if(TextUtils.isEmpty(APPID)) {
            YDLogger.user("YdPay.pay接口调用失败，请检查APPID.");
            return false;
        } else if(TextUtils.isEmpty(DEVELOPER_KEY)) {
            YDLogger.user("YdPay.pay接口调用失败，请检查OPENKEY.");
            return false;
        } else if(!isInitSucc) {
            YDLogger.user("YdPay.pay接口调用失败，请检查包签名的MD5值是否在后台配置.");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same checks as the five-argument form below, without the price check.
     */
    private static boolean checkExtra(String orderId, String orderName, String userId, String productNo) {
        if(TextUtils.isEmpty(orderId)) {
            YDLogger.user("YdPay.pay接口调用失败，请检测传入参数(orderId).");
            return false;
        } else if(TextUtils.isEmpty(orderName)) {
            YDLogger.user("YdPay.pay接口调用失败，请检测传入参数(orderName).");
            return false;
        } else if(TextUtils.isEmpty(userId)) {
            YDLogger.user("YdPay.pay接口调用失败，请检测传入参数(userId).");
            return false;
        } else if(TextUtils.isEmpty(productNo)) {
            YDLogger.user("YdPay.pay接口调用失败，请检测传入参数(productNo).");
            return false;
        } else {
            return true;
        }
    }

    private static boolean checkExtra(String orderId, String orderName, String userId, String productNo, int rmb) {
        if(TextUtils.isEmpty(orderId)) {
            YDLogger.user("YdPay.pay接口调用失败，请检测传入参数(orderId).");
            return false;
        } else if(TextUtils.isEmpty(orderName)) {
            YDLogger.user("YdPay.pay接口调用失败，请检测传入参数(orderName).");
            return false;
        } else if(TextUtils.isEmpty(userId)) {
            YDLogger.user("YdPay.pay接口调用失败，请检测传入参数(userId).");
            return false;
        } else if(TextUtils.isEmpty(productNo)) {
            YDLogger.user("YdPay.pay接口调用失败，请检测传入参数(productNo).");
            return false;
        } else if(rmb <= 0){
            YDLogger.user("YdPay.pay接口调用失败，请检测传入参数(price).");
            return false;
        } else {
            return true;
        }
    }

    /**
     * 获取有点账号Id
     */
    private static String getYDAccountUID() {
        // Logged-out state returns "" whatever account JSON is stored; unparsable JSON is logged
        // and also gives "".
        String accountJson = PreferenceUtils.getPrefString("cur_account", "{}");
        boolean isLogined = PreferenceUtils.getPrefBoolean("login_status", false);
        if(!isLogined) {
            return "";
        }
        try {
            JSONObject accountObject = new JSONObject(accountJson);
            String YDAccountUID = accountObject.optString("uid");
            if(YDAccountUID == null) {
                return "";
            }

            return YDAccountUID;
        } catch (JSONException e) {
            YDLogger.self("parse ydaccount uid exception!");
        }

        return "";
    }

    private static String buildExt(Context context) {
        JSONObject ext = new JSONObject();
        try {
            ext.put("sdkVersion", AppConfig.SdkVerison);
            ext.put("osVersion", DeviceUtils.getOSVersion());
            ext.put("manufacturer", DeviceUtils.getManufacturer());
            ext.put("brand", DeviceUtils.getBrand() + "|" + DeviceUtils.getModel());
            ext.put("androidId", DeviceUtils.getAndroidId(context));
            // imei1 and imsi1 are always present, empty by default; the second key is added only
            // for a list of exactly two, e.g. [a,b] gives imei1=a and imei2=b, while [a,b,c] gives
            // only imei1=a.
            ext.put("imei1", "");
            ext.put("imsi1", "");
            List<String> imeiList = SimInfoUtils.getImeiList(context);
            if (imeiList != null && !imeiList.isEmpty()) {
                if (imeiList.size() == 2) {
                    ext.put("imei1", imeiList.get(0));
                    ext.put("imei2", imeiList.get(1));
                } else {
                    ext.put("imei1", imeiList.get(0));
                }
            }
            List<String> imsiList = SimInfoUtils.getImsiList(context);
            if (imsiList != null && !imsiList.isEmpty()) {
                if (imsiList.size() == 2) {
                    ext.put("imsi1", imsiList.get(0));
                    ext.put("imsi2", imsiList.get(1));
                } else {
                    ext.put("imsi1", imsiList.get(0));
                }
            }
            ext.put("mac", DeviceUtils.getMacAddress(context));
            ext.put("platform", 2);
            ext.put("apkSign", PackageUtils.getSign(context));
            ext.put("packageName", PackageUtils.getPackageName(context));
            ext.put("channelId", MutilChannelPackageUtils.getChannelFromMeta(context));
            ext.put("YDAccountUserId", getYDAccountUID());
            ext.put("appVersion", PackageUtils.getVersionName(context));
            ext.put("appVersionCode", PackageUtils.getVersionCode(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ext.toString();
    }

    /**
     * Android P关闭对话框
     */
    private void closeAndroidPDialog() {
        // The two try blocks are independent, so a failing first step still lets the
        // ActivityThread field be set; errors are printed and otherwise ignored.
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
