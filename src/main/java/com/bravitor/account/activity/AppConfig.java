/*
 * Central compile-time configuration: an SDK version tag, package and activity names, a set of
 * distinct integer codes, service endpoint URLs built by appending paths to two hosts, user-centre
 * URL templates filled by String.format, and the minimum spacing between pay calls.
 */
package com.bravitor.account.activity;

/**
 * @Description 项目常量配置
 */
public class AppConfig {
    public static final String SdkVerison = "PAY100302";
    public static final String PACKAGE_NAME = "com.bravitor.pay";
    public static final String ACTIVITY_NAME = "com.bravitor.account.activity.LoginSDKActivity";
    public static final String APP_HOST = "https://user.paysdk.example/";
    /**
     * Unlike the finals around them, these debug fields are plain statics and can be changed at
     * runtime.
     */
    public static boolean mIsDebug = false;
    public static String DEBUG_MODE_HOST = "";
    public static String DEBUG_MODE_PACKAGE = "";
    public static String DEBUG_MODE_SIGN = "";
    /**
     * Each value from 0 through 10 appears once among these codes, so a new code should take an
     * unused value such as 11 to avoid a collision.
     */
    public final static int GO_BINDING_PHONE_FRAGMENT = 8;
    public static final int CLOSE_WEB_VIEW = 0;
    public static final int OPEN_WEB_VIEW = 1;
    public static final int GET_UID_CODE = 5;
    public static final int HTTP_SERVER_CALLBACK_CODE = 6;
    public static final int DESTROY_USER_CENTER_FLOAT_VIEW = 7;
    public static final int SHOW_USER_CENTER_FLOAT_VIEW = 2;
    public static final int HIDE_USER_CENTER_FLOAT_VIEW = 3;
    public static final int JS_CALLBACK_CODE = 4;
    public static final int ADV_REQ_CODE = 10;
    public static final int DEVICE_ACTIVE_CODE = 9;


    /**
     * APP_HOST ends with a slash, so paths are appended without a leading one; these are
     * compile-time constants that the compiler inlines into callers, so changing a host needs
     * dependent code recompiled.
     */
    public final static String REGIST_ONE_BASE_URL    = APP_HOST + "usr/registOne.do";
    public final static String REGIST_BASE_URL    = APP_HOST + "usr/regist.do";
    public final static String LOGIN_BASE_URL     = APP_HOST + "usr/login.do";
    public final static String GET_VERIFI_URL     = APP_HOST + "api/v3/user/verify/code";
    public final static String SEND_VERITY_BASE_URL     = APP_HOST + "common/sendVerifyCode.do";
    public final static String VERIFI_LOGIN_URL   = APP_HOST + "api/v3/user/register/phone";
    public final static String RESET_PASSWD_BASE_URL   = APP_HOST + "usr/resetPasswd.do";
    public final static String SUBMIT_INFO_URL   = APP_HOST + "user/identity/submit.do";
    public final static String BIND_GAME_USERID_URL = APP_HOST + "usr/bindGame.do";
    public final static String agreementUrl = APP_HOST + "help/payment-agreement.html";
    public final static String userAgreementUrl = APP_HOST + "help/user-agreement.html";
    /**
     * Placeholders must be supplied to String.format in the order userName, appID, autoLogin,
     * openKey; autoLogin must be an integer because %d rejects a String with
     * IllegalFormatConversionException.
     */
    public final static String USER_CENTER_HOME_URL_FOR_SIMPLIFIED = APP_HOST + "center/v4/index.html?userName=%s&appID=%s&platform=android&autoLogin=%d&openKey=%s";
    public final static String USER_CENTER_BIND_PHONE_URL_FOR_SIMPLIFIED = APP_HOST + "center/v4/index.html?userName=%s&appID=%s&platform=android&autoLogin=%d&openKey=%s&page=Bindtel";
    public final static String BASE_URL = "https://pay.paysdk.example/";
    public final static String DEVICE_ACTIVE_URL = BASE_URL + "pay/initalVerify.do"; // 设备初始化接口
    public final static String PAY_FINISH_RETURN_URL_SCHEME = "https://ydpay.finish.com";

    /**
     * 支付调用的最短间隔时间（毫秒）
     */
    public final static long WAIT_FOR_PAY_TIME = 200;


}
