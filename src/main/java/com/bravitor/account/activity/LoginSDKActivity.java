/*
 * Runs an account login screen inside a host app and offers static entry points that the host
 * calls around it. The host first calls login(), which stores the app id, open key, host activity,
 * application context and result callback in static fields and then starts this activity. initView
 * then fixes orientation and window size, gets the shared web view and service proxy, marks the
 * SDK as initialised and sends a device activation request. The login, register, verification,
 * retrieve, phone binding and real-name fragments take turns in one content container, and the
 * proxy is told each time which one is current. Results come back as messages on the static
 * mainHandler, which is handed to the proxy, views and fragments; httpServerCallback switches on
 * the result type, updates saved account state in preferences, changes or closes screens and
 * reports to the host callback, and onDestroy reports a cancel unless a success path set
 * login_flag.
 */
package com.bravitor.account.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.dataeye.tracking.sdk.trackingAPI.DCTrackingAgent;
import com.dataeye.tracking.sdk.trackingAPI.DCTrackingPoint;
import com.ss.android.common.applog.TeaAgent;
import com.ss.android.common.lib.EventUtils;
import com.bravitor.account.jsbridge.Marshallable;
import com.bravitor.account.jsbridge.MarshallableString;
import com.bravitor.account.jsbridge.ServerCallback;
import com.bravitor.account.listener.OnLoginFragmentListener;
import com.bravitor.account.listener.YDAccountCallback;
import com.bravitor.account.listener.YDAccountModel;
import com.bravitor.account.listener.YDAccountSwitchCallback;
import com.bravitor.account.net.JsonResult;
import com.bravitor.account.net.LoginServiceProxy;
import com.bravitor.account.ui.BaseFragment;
import com.bravitor.account.ui.BindingPhoneFragment;
import com.bravitor.account.ui.FloatView;
import com.bravitor.account.ui.LoginFragment;
import com.bravitor.account.ui.RealNameFragment;
import com.bravitor.account.ui.RegistFragment;
import com.bravitor.account.ui.RetrieveFragment;
import com.bravitor.account.ui.UserCenterWebView;
import com.bravitor.account.ui.VerificationFragment;
import com.bravitor.account.util.AccountUtils;
import com.bravitor.account.util.GlobalUtils;
import com.bravitor.account.util.PackageUtils;
import com.bravitor.account.util.PreferenceUtils;
import com.bravitor.account.util.ResUtils;
import com.bravitor.account.util.ScreenUtils;
import com.bravitor.account.util.ToastUtils;
import com.bravitor.account.util.YDLogger;
import com.bravitor.account.util.security.MD5Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state is static so that the host-facing static methods and the single live activity
 * instance share it; loginActivity always points at the instance whose initView ran last.
 */
public class LoginSDKActivity extends BaseActivity implements OnLoginFragmentListener {

    protected static final String TAG = "LoginSDKActivity";

    //static varis
    private static LoginSDKActivity loginActivity;

    /**
     * Set to true only at the end of initView's setup, and nothing shown here sets it back to
     * false; bindGameUserId and reBindGameUserId refuse to run until it is true.
     */
    private static boolean isInitSuccess = false;
    /**
     * Application context saved by login(); it stays null until login() has run, which is why
     * logout falls back to the activity it is given.
     */
    private static Context mContext = null;
    /**
     * The host's activity passed to login(), not this login activity; the web view, the float view
     * and the saved account image are all built against it.
     */
    private static Activity mActivity = null;

    /**
     * At most one float view is kept: toShowFloat destroys the previous one before creating
     * another, and the logout message destroys it and clears this field.
     */
    private static FloatView mFloatViewInstance;
    /**
     * Assigned in initView before isInitSuccess is set, so the binding methods that check that
     * flag first always find it assigned.
     */
    public static LoginServiceProxy mServiceProxy;

    private static UserCenterWebView mUserCenterWebView;

    /**
     * Host callback given to login(); httpServerCallback reports success or error through it and
     * onDestroy reports a cancel, so login() must have run before either.
     */
    private static YDAccountCallback mYDAccountCallback;
    private static YDAccountSwitchCallback mYDAccountSwitchCallback;

    /**
     * Holds an ActivityInfo screen-orientation constant (1 is SCREEN_ORIENTATION_PORTRAIT);
     * login() sets landscape, but initView overwrites it from the actual device configuration, and
     * each fragment is created with it.
     */
    public static int orientation = 1;

    /**
     * The fragment on screen as far as onBackPressed and exit are concerned; set by startFragment
     * and by the two static go...Fragment methods.
     */
    private BaseFragment currentFragment;
    /**
     * The five cached fragments below are created on first request in startFragment and reused
     * afterwards, so each keeps its state between visits.
     */
    private LoginFragment mLoginFragment;
    private RegistFragment mRegistFragment;
    private VerificationFragment mVerificationFragment;
    private RetrieveFragment mRetrieveFragment;
    private BindingPhoneFragment mBindingPhoneFragment;
    /**
     * Static so it lives across the activity's lifetime; every success branch in
     * httpServerCallback (login, register, retrieve, quick register, one-key login) sets it, and
     * onDestroy reads it to decide whether to report a cancel and then resets it for the next
     * session.
     */
    private static boolean login_flag = false;


    @Override
    public void initView() {
        Configuration mConfiguration = getResources().getConfiguration(); //获取设置的配置信息
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        loginActivity = this;

        Intent intent = getIntent();
        intent.getExtras();
        // Any configuration other than landscape, including undefined, is treated as portrait, so
        // after this step orientation is always one of the two ActivityInfo constants.
        if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //1.设置程序方向
        GlobalUtils.setScreenOrientation(this, orientation);

        //2.选择布局文件
        setContentView(ResUtils.getLayout("yd_activity_login"));
        // Landscape and portrait get different fractions of the screen for the dialog-style
        // window, chosen through GlobalUtils.
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            //横屏
            GlobalUtils.setDisplayPartams(this, 0.85, 0.65);
        } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            //竖屏
            GlobalUtils.setDisplayPartams(this, 0.9);
        } else {
            GlobalUtils.setDisplayPartams(this);
        }

        //3.初始化Webview
        mUserCenterWebView = UserCenterWebView.getInstance(mActivity, mainHandler);
        mUserCenterWebView.setmOrientation(orientation);

        //初始化后台服务
        mServiceProxy = LoginServiceProxy.getInstance(mContext, mainHandler);

        // Set before the activation request, so the game-binding methods are usable even if
        // activation later fails.
        isInitSuccess = true;

        //执行激活
        String apkSign = PackageUtils.getSign(loginActivity);
        String packageName = PackageUtils.getPackageName(loginActivity);

        // The activation payload carries the platform code, package name and APK signature; the
        // server answer returns as result type 7 in httpServerCallback, which sets
        // YdPay.isInitSucc.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("platform", 2);
            jsonObject.put("packageName", packageName);
            jsonObject.put("sign", apkSign);
            mServiceProxy.deviceActive(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the login fragment on screen as the first page.
     */
    @Override
    public void initEvent() {
        startLogin();
    }

    @Override
    public void initData() {
    }

    /**
     * The new instance only selects the type; startFragment shows the cached mLoginFragment
     * instead, creating and wiring it on the first call.
     */
    public void startLogin() {
        startFragment(LoginFragment.newInstance(orientation));
    }

    /**
     * Entry point for the host, to be called before any other static method here: it saves the app
     * id and open key, keeps the host activity and its application context and callback in
     * statics, sets up preferences and screen metrics, and only then starts the login activity.
     */
    public static void login(final Activity activity, String appId, String openKey, YDAccountCallback ydAccountCallback) {
        ResUtils.setPkgName(activity, activity.getPackageName());

        Intent intent = new Intent(activity, LoginSDKActivity.class);
        // The component uses the host's package name, so the activity is resolved inside the host
        // app.
        ComponentName componetName = new ComponentName(activity.getPackageName(), "com.bravitor.account.activity.LoginSDKActivity");
        intent.setComponent(componetName);
        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        intent.putExtra("orientation", orientation);

        AccountUtils.setAPPID(appId);
        AccountUtils.setOpenKey(openKey);

        mActivity = activity;
        mContext = activity.getApplicationContext();
        mYDAccountCallback = ydAccountCallback;

        PreferenceUtils.initPreferenceUtils(mContext);
        ScreenUtils.initScreenUtils(mContext); //初始化屏幕变量

        activity.startActivity(intent);
    }

    /**
     * Returns a Configuration orientation value (ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE),
     * not the ActivityInfo constant held in the orientation field; it requires that the activity
     * has been created at least once, since it reads through loginActivity.
     */
    public static int getOrientation(){
        Configuration mConfiguration = loginActivity.getResources().getConfiguration(); //获取设置的配置信息
        return mConfiguration.orientation;
    }

    /**
     * Passes the host's pause and resume events on to both tracking agents; the host calls these
     * from its own lifecycle methods.
     */
    public static void pause(Activity activity) {
    	DCTrackingAgent.pause(activity);
    	TeaAgent.onPause(activity);
    }

    public static void resume(Activity activity) {
    	DCTrackingAgent.resume(activity);
    	TeaAgent.onResume(activity);
    }

    //注册切换账号回调
    public static void registerSwitchUserCallback(final YDAccountSwitchCallback ydAccountSwitchCallback) {
        mYDAccountSwitchCallback = ydAccountSwitchCallback;
    }

    //注销
    public static void logout(Activity activity) {
        // Preferences are initialised first because the queued logout message writes login_status,
        // and that must work even when login() never ran in this process.
        if (mContext == null) {
            Context tempContext = activity.getApplicationContext();
            PreferenceUtils.initPreferenceUtils(tempContext);
        } else {
            PreferenceUtils.initPreferenceUtils(mContext);
        }
        // The real work happens later on the main looper: the float view is destroyed and
        // login_status is set to false.
        mainHandler.sendEmptyMessage(AppConfig.DESTROY_USER_CENTER_FLOAT_VIEW);
    }

    //根据游戏账号保存游戏角色信息
    public static boolean bindGameUserId(String gameUserId) {
        YDLogger.user("bindGameUserId isInitSuccess : " + isInitSuccess);
        if (!isInitSuccess) {
            YDLogger.user("Please init first!");
            return false;
        }

        try {
            // login_status is set by saveUserInfoInLogin and cleared by logout, so binding works
            // only between a successful login and the next logout.
            boolean isLogined = PreferenceUtils.getPrefBoolean("login_status", false);
            if (!isLogined) {
                YDLogger.user("Please sdk login first!");
                return false;
            }

            String userInfoJson = PreferenceUtils.getPrefString("cur_account", "");
            if (userInfoJson.equals("")) {
                YDLogger.user("Current Account is null!");
                return false;
            }
            // optString yields an empty string for a missing key, so a stored account without uid
            // still produces a request, with an empty uid.
            JSONObject object = new JSONObject(userInfoJson);
            String userName = object.optString("userName");
            String uid = object.optString("uid");

            JSONObject reqObject = new JSONObject();
            reqObject.put("userName", userName);
            reqObject.put("uid", uid);
            reqObject.put("gameUid", gameUserId);

            mServiceProxy.bindGameUserId(reqObject.toString());
        } catch (JSONException e) {
            YDLogger.user("bindGameUserId JSONException!");
            return false;
        }

        return true;
    }


    //登录后试着绑定游戏角色(如果有待绑定游戏角色)一般在登录、修改密码等成功时调用
    public static void reBindGameUserId() {
        if (!isInitSuccess) {
            YDLogger.user("Please init first!");
            return;
        }

        //获取游戏角色信息
        String gameInfoJson = PreferenceUtils.getPrefString("bind_game_info", "");
        if (gameInfoJson.equals("")) {
            YDLogger.user("Current Game user info is null!");
            return;
        }

        mServiceProxy.bindGameUserId(gameInfoJson);
    }

    @Override
    public void onBackPressed() {
        if (currentFragment instanceof LoginFragment) {
            return;
        } else if (currentFragment instanceof RealNameFragment || currentFragment instanceof BindingPhoneFragment) {
        } else {
            // mLoginFragment exists here because initEvent's startLogin creates it before the user
            // can reach any other page.
            startFragment(mLoginFragment);
        }
    }

    @Override
    public void startFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (fragment instanceof LoginFragment) {
            YDLogger.self("startFragment LoginFragment");
            if (mLoginFragment == null) {
                mLoginFragment = LoginFragment.newInstance(orientation);
                mLoginFragment.setOnLoginFragmentListener(this);
                mLoginFragment.setMainHandler(mainHandler);
            }
            currentFragment = mLoginFragment;
            fragment = mLoginFragment;
        } else if (fragment instanceof RegistFragment) {
            YDLogger.self("startFragment RegistFragment");
            if (mRegistFragment == null) {
                mRegistFragment = RegistFragment.newInstance(orientation);
                mRegistFragment.setOnLoginFragmentListener(this);
                mRegistFragment.setMainHandler(mainHandler);
            }
            currentFragment = mRegistFragment;
            fragment = mRegistFragment;
        } else if (fragment instanceof VerificationFragment) {
            YDLogger.self("startFragment RegistFragment");
            if (mVerificationFragment == null) {
                mVerificationFragment = VerificationFragment.newInstance(orientation);
                mVerificationFragment.setOnLoginFragmentListener(this);
                mVerificationFragment.setMainHandler(mainHandler);
            }
            currentFragment = mVerificationFragment;
            fragment = mVerificationFragment;
        } else if (fragment instanceof RetrieveFragment) {
            YDLogger.self("startFragment RetrieveFragment");
            if (mRetrieveFragment == null) {
                mRetrieveFragment = RetrieveFragment.newInstance(orientation);
                mRetrieveFragment.setOnLoginFragmentListener(this);
                mRetrieveFragment.setMainHandler(mainHandler);
            }
            currentFragment = mRetrieveFragment;
            fragment = mRetrieveFragment;
        } else if (fragment instanceof BindingPhoneFragment) {
            YDLogger.self("startFragment BindingPhoneFragment");
            if (mBindingPhoneFragment == null) {
                mBindingPhoneFragment = BindingPhoneFragment.newInstance(orientation);
                mBindingPhoneFragment.setOnLoginFragmentListener(this);
                mBindingPhoneFragment.setMainHandler(mainHandler);
            }
            currentFragment = mBindingPhoneFragment;
            fragment = mBindingPhoneFragment;
        }
        //将当前的fragment给ServerProxy
        mServiceProxy.setCurFragment(currentFragment);
        // commitAllowingStateLoss lets the switch go through even after onSaveInstanceState, as
        // can happen when server callbacks arrive late; the cost is that this transaction may be
        // lost if the state is restored.
        fragmentTransaction.replace(ResUtils.getId("content"), fragment).commitAllowingStateLoss();
    }

    /**
     * Limits the phone binding prompt to once per calendar day and never after an auto login. It
     * compares yyyyMMdd strings: if the saved date equals today's formatted date it returns false,
     * and otherwise it saves today's date and returns true, so calling it already counts as the
     * day's prompt.
     */
    private static boolean needBindingPhoneFragment(){
        boolean isAutoLogin = PreferenceUtils.getPrefBoolean("auto_logined", false);
        if(isAutoLogin){
            //自动登录不弹绑定手机号窗口
            return false;
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        Date curDate = new Date(System.currentTimeMillis());
        //记录上次登录日期
        String curDateStr = formatter.format(curDate);
        String loginDate = PreferenceUtils.getPrefString("ydaccount_login_date", "");
        //判断与上次登录是否当天
        if(!loginDate.equals("") && loginDate.equals(curDateStr)){
            return false;
        }
        PreferenceUtils.setPrefString("ydaccount_login_date", curDateStr);
        return true;
    }

    //进入绑定手机号码窗口
    public static void goBindingPhoneFragment() {
        FragmentTransaction fragmentTransaction = loginActivity.getSupportFragmentManager().beginTransaction();

        YDLogger.self("startFragment BindingPhoneFragment");
        BindingPhoneFragment mBindingPhoneFragment = BindingPhoneFragment.newInstance(orientation);
        mBindingPhoneFragment.setOnLoginFragmentListener(loginActivity);
        mBindingPhoneFragment.setMainHandler(mainHandler);

        loginActivity.currentFragment = mBindingPhoneFragment;

        //将当前的fragment给ServerProxy
        mServiceProxy.setCurFragment(loginActivity.currentFragment);
        fragmentTransaction.replace(ResUtils.getId("content"), mBindingPhoneFragment).commitAllowingStateLoss();
    }

    //进入实名制窗口
    public static void goRealNameFragment() {
        FragmentTransaction fragmentTransaction = loginActivity.getSupportFragmentManager().beginTransaction();

        RealNameFragment mRealNameFragment = RealNameFragment.newInstance(orientation);
        mRealNameFragment.setOnLoginFragmentListener(loginActivity);
        mRealNameFragment.setMainHandler(mainHandler);

        loginActivity.currentFragment = mRealNameFragment;

        //将当前的fragment给ServerProxy
        mServiceProxy.setCurFragment(loginActivity.currentFragment);
        fragmentTransaction.replace(ResUtils.getId("content"), mRealNameFragment).commitAllowingStateLoss();
    }

    @Override
    public void exit(boolean isFinshAll) {
        if (currentFragment instanceof LoginFragment) {
            //结束activity,相当于主动取消
            finish();
        } else {
            if (isFinshAll) {
                finish();
            } else {
                startFragment(mLoginFragment);
            }
        }
    }

    /**
     * 返回页面处理回调
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mLoginFragment == null) {
            mLoginFragment = LoginFragment.newInstance(orientation);
        }
        mLoginFragment.onActivityResult(requestCode, resultCode, data);

    }

    public static void gameActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Called after each successful login so that one fresh float view is built on the host
     * activity.
     */
    public void toShowFloat() {
        if (mFloatViewInstance != null) {
            mFloatViewInstance.destroy();
            mFloatViewInstance = null;
        }
        //登录后的默认小窗
        mFloatViewInstance = FloatView.getInstance(mContext, mActivity, mainHandler);
    }

    public static YDAccountCallback getLoginCallback(){
        return mYDAccountCallback;
    }

    public static YDAccountSwitchCallback getSwitchUserCallback(){
        return mYDAccountSwitchCallback;
    }


    /**
     * Created when the class loads and bound to the main looper, so every message is handled on
     * the UI thread whichever thread posted it; message types not listed below are ignored.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == AppConfig.CLOSE_WEB_VIEW) {

                //移除弹出的视图
                mUserCenterWebView.removePoppedView();

            } else if (msg.what == AppConfig.OPEN_WEB_VIEW) {
                // The sender must put the page address in the message data under "url".
                Bundle b = msg.getData();
                String url = b.getString("url");
                mUserCenterWebView.show(url);


            } else if (msg.what == AppConfig.DESTROY_USER_CENTER_FLOAT_VIEW) {
                //注销
                if (mFloatViewInstance != null) {
                    mFloatViewInstance.destroy();
                    mFloatViewInstance = null;
                }
                // Clearing login_status makes bindGameUserId refuse until the next successful
                // login.
                PreferenceUtils.setPrefBoolean("login_status", false);
            } else if (msg.what == AppConfig.JS_CALLBACK_CODE){
                // msg.obj must be a ServerCallback, and the data must carry the callback method
                // name and its string parameter, which is wrapped as a MarshallableString before
                // the call.
                ServerCallback serverCallback = (ServerCallback)msg.obj;
                Bundle b = msg.getData();
                String callback = b.getString("callbackMethod");
                String param = b.getString("param");
                Marshallable callbackParam = new MarshallableString(param);
                serverCallback.invoke(callback, callbackParam);
            //下面是网络请求的MSG消息
            } else if (msg.what == AppConfig.HTTP_SERVER_CALLBACK_CODE) {
                httpServerCallback(msg);
            }

        }
    };

    /**
     * Merges a successful login into preferences: account_password holds one entry per uid,
     * cur_account the active account, and login_status the logged-in flag. The password comes from
     * the request ("passwd"), while userName, tel and uid come from the response; without request
     * data nothing is saved, not even login_status.
     */
    private static void saveUserInfoInLogin(JsonResult jsonResult) {
        try {
            JSONObject requestJson = jsonResult.getRequestData();

            JSONObject loginBackInfo = new JSONObject((String) jsonResult.getData());
            String userName = loginBackInfo.optString("userName");
            String tel = loginBackInfo.optString("tel");
            String uid = loginBackInfo.optString("uid");
            String caller = jsonResult.getCaller();

            if (requestJson != null) {
                // The "{}" default lets the first login on a device parse an empty account map.
                String accountList = PreferenceUtils.getPrefString("account_password", "{}");
                JSONObject userListJson = new JSONObject(accountList);
                //取出原始数据，如果原始数据为空并且是快速注册带来的，需要置成QR（quickregist）
                JSONObject userInfo = userListJson.optJSONObject(uid);

                String password = requestJson.optString("passwd");
                long systemTime = System.currentTimeMillis();

                // A uid seen for the first time gets a new entry, with isQR 1 only when the caller
                // was "quickRegist" and 0 otherwise.
                if (userInfo == null) {
                    JSONObject newUserJson = new JSONObject();
                    newUserJson.put("passwd", password);
                    newUserJson.put("tel", tel);
                    newUserJson.put("userName", userName);
                    newUserJson.put("uid", uid);       //保存uid，绑定游戏角色时使用
                    newUserJson.put("loginTime", systemTime);
                    if (caller != null && caller.equals("quickRegist")) {
                        newUserJson.put("isQR", 1);
                    } else {
                        newUserJson.put("isQR", 0);
                    }
                    userListJson.put(uid, newUserJson);
                    PreferenceUtils.setPrefString("cur_account", newUserJson.toString());
                    PreferenceUtils.setPrefJsonNoWriteOver("account_password", uid, newUserJson);
                } else {
                    // For a known uid, register, quick register and retrieve always replace the
                    // stored password; a plain login replaces it only when it changed, and any
                    // other caller keeps it. tel and loginTime are always refreshed.
                    if(caller != null && (caller.equals("quickRegist") || caller.equals("register") || caller.equals("retrieve"))) {
                        userInfo.put("passwd", password);
                    } else if(caller != null && caller.equals("login")) {
                        //如果是登录的话，密码与本地保存的一致（或为其MD5）就不写入文件，否则保存
                        String oldPasswd = userInfo.optString("passwd");
                        // Example: if the stored value is the MD5 of the typed password,
                        // md5(typed) equals it and the stored hash is kept; a different typed
                        // password replaces it.
                        if(password.equals(oldPasswd) || oldPasswd.equals(MD5Utils.md5(password))) {
                            //密码不变或者本地密码MD5了
                        } else {
                            userInfo.put("passwd", password);
                        }
                    }
                    userInfo.put("tel", tel);
                    userInfo.put("loginTime", systemTime);
                    userListJson.put(uid, userInfo);
                    PreferenceUtils.setPrefString("cur_account", userInfo.toString());
                    PreferenceUtils.setPrefJsonNoWriteOver("account_password", uid, userInfo);
                }
                //保存登录状态
                PreferenceUtils.setPrefBoolean("login_status", true);
                YDLogger.user("Login success save LOGINSTATUS");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed result gives the server message, or defaultMsg if that message is null or empty; a
     * successful result always gives defaultMsg.
     */
    private static String parseErrorMsg(JsonResult jsonResult, String defaultMsg) {
        if (!jsonResult.isSuccess()) {
            String errorMsg = jsonResult.getMessage();
            if (errorMsg == null || errorMsg.equals("")) {
                errorMsg = defaultMsg;
            }
            return errorMsg;
        } else {
            return defaultMsg;
        }
    }

    /**
     * Only JsonResult objects are handled. Types 0, 1, 2 and 4 fall through to the host callback
     * at the end with callbackType 0, 1, 2 and 3; types 6, 7, 9, 10 and 11 return early without
     * it, and any other type reaches the callback with callbackType 0. A JSONException anywhere
     * drops the rest of the handling, including the host callback.
     */
    private static void httpServerCallback(Message msg) {
        //obj JsonResult Object

        Object event = msg.obj;
        if (event instanceof JsonResult) {
            JsonResult jsonResult = (JsonResult) event;
            int type = jsonResult.getType();
            String caller = jsonResult.getCaller();
            //type 0 login  1 register  2 retrieve  4 quickregist
            String callResultData = (String) jsonResult.getData();
            //回调给游戏的类型：0 登录 1 注册 2 找回 3 快速注册
            int callbackType = 0;
            try {
                if (type == 0) {
                    //登录
                    if (jsonResult.isSuccess() && callResultData != null && !callResultData.equals("")) {
                        //如果成功登录记录到cur_account和account_password文件中
                        saveUserInfoInLogin(jsonResult);
                        // Needs loginActivity to be set, because the float view is rebuilt through
                        // the instance.
                        loginActivity.toShowFloat();
                        JSONObject loginInfo = new JSONObject(callResultData);
                        // An auto login in progress turns into auto_logined=true, and any manual
                        // login sets it to false; needBindingPhoneFragment reads this, so auto
                        // logins never show the phone binding prompt.
                        boolean isAutoLoginIng = PreferenceUtils.getPrefBoolean("auto_logining", false);
                        if (isAutoLoginIng) {
                            PreferenceUtils.setPrefBoolean("auto_logined", true);
                            PreferenceUtils.setPrefBoolean("auto_logining", false);
                        } else {
                            PreferenceUtils.setPrefBoolean("auto_logined", false);
                        }
                        //如果实名制开关打开，则进入实名制窗口
                        String tel = loginInfo.optString("tel");
                        String userName = loginInfo.optString("userName");
                        boolean identitySwitch = loginInfo.optBoolean("identitySwitch");
                        //正常登录时打印欢迎消息
                        if (caller.equals("login")) {
                            callbackType = 0;
                            String welcome = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_welcome"));
                            String comeBack = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_comeback"));
                            ToastUtils.showLong(mContext, welcome + userName + comeBack);
                            login_flag = true;
                        }
                        // The real-name check comes before phone binding; when neither page is
                        // needed, the activity of the fragment stored under "activity" in the
                        // message data is finished, which closes the login window.
                        if(identitySwitch) {
                            goRealNameFragment();
                        } else if(tel == null || tel.equals("")){
                            //手机号码为空，判断是否需要进入绑定手机窗口，不需要则直接关窗
                            if(needBindingPhoneFragment()){
                                goBindingPhoneFragment();
                            } else {
                                BaseFragment fragment = (BaseFragment) msg.getData().getSerializable("activity");
                                if (fragment != null && fragment.getActivity() != null) {
                                    fragment.getActivity().finish();
                                }
                            }
                        } else {
                            BaseFragment fragment = (BaseFragment) msg.getData().getSerializable("activity");
                            if (fragment != null && fragment.getActivity() != null) {
                                fragment.getActivity().finish();
                            }
                        }
                        // Every successful login retries any game binding that failed before.
                        reBindGameUserId();
                        YDLogger.user("Login success");
                    } else {
                        //登录失败
                        if (caller.equals("login")) {
                            callbackType = 0;
                            String defaultMsg = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_fail_to_login"));
                            String errorMsg = parseErrorMsg(jsonResult, defaultMsg);
                            ToastUtils.showLong(mContext, errorMsg);
                        }
                        // Clearing auto_logining here keeps the next success from being counted as
                        // an auto login.
                        PreferenceUtils.setPrefBoolean("auto_logining", false);
                        YDLogger.user("Login failure request caller : " + caller);
                    }
                } else if (type == 1) {
                    //注册
                    callbackType = 1;
                    // On success the same username and password are sent again as a login with
                    // caller "register"; that reply later arrives as type 0, where
                    // saveUserInfoInLogin stores the account.
                    if (jsonResult.isSuccess()) {
                        JSONObject requestJson = jsonResult.getRequestData();
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("userName", requestJson.optString("userName"));
                        jsonObject.put("passwd", requestJson.optString("passwd"));
                        String successMsg = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_success_in_registing"));
                        ToastUtils.showLong(mContext, successMsg);
                        mServiceProxy.login(jsonObject.toString(), "register");
                        YDLogger.user("register success");

                        // getString throws if the key is missing, which would skip the image and
                        // tracking steps after the login request has already gone out.
                        String uName = "账号：" + requestJson.getString("userName");
                        String pWord = "恢复码：" + requestJson.getString("passwd");
                        // An image of the account name and password is saved through
                        // saveBitmapForSdCard with the two labelled lines.
                        saveBitmapForSdCard(mActivity, uName, pWord);

                        DCTrackingPoint.createAccount(requestJson.optString("userName"));
                        EventUtils.setRegister("regist", true);
                        // This type-1 message still reaches the host callback at the end, but it
                        // is reported as a success only if the response data is non-empty;
                        // otherwise onError is called.
                        login_flag = true;
                    } else {
                        String defaultMsg = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_fail_to_regist"));
                        String errorMsg = parseErrorMsg(jsonResult, defaultMsg);
                        ToastUtils.showLong(mContext, errorMsg);
                        YDLogger.user("register failure");
                    }
                } else if (type == 2) {
                    //找回
                    callbackType = 2;
                    if (jsonResult.isSuccess()) {
                        JSONObject requestJson = jsonResult.getRequestData();
                        //目前的修改密码是使用手机号码找回
                        JSONObject jsonObject = new JSONObject();
                        // The re-login uses the phone number from the request as the username,
                        // with caller "retrieve".
                        jsonObject.put("userName", requestJson.getString("tel"));
                        jsonObject.put("passwd", requestJson.getString("passwd"));
                        YDLogger.user("modify password success");
                        String successMsg = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_success_in_retrieving"));
                        ToastUtils.showLong(mContext, successMsg);
                        mServiceProxy.login(jsonObject.toString(), "retrieve");
                        login_flag = true;
                    } else {
                        String defaultMsg = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_fail_to_retrieve"));
                        String errorMsg = parseErrorMsg(jsonResult, defaultMsg);
                        ToastUtils.showLong(mContext, errorMsg);
                    }
                } else if (type == 4) {
                    //快速注册
                    BaseFragment fragment = (BaseFragment) msg.getData().getSerializable("activity");
                    // The quick login control is switched back on whether or not the request
                    // succeeded.
                    if (fragment instanceof LoginFragment) {
                        ((LoginFragment) fragment).enableQuickLogin();
                    }
                    callbackType = 3;

                    if (jsonResult.isSuccess() && callResultData != null && !callResultData.equals("")) {
                        JSONObject rsponseJson = new JSONObject(callResultData);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("userName", rsponseJson.getString("userName"));
                        jsonObject.put("passwd", rsponseJson.getString("passwd"));
                        String successMsg = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_success_in_quick_registing"));
                        ToastUtils.showLong(mContext, successMsg);
                        //记录快速注册的标志位
                        PreferenceUtils.setPrefBoolean("is_quick_register", true);
                        // Caller "quickRegist" makes saveUserInfoInLogin store a new account with
                        // isQR 1.
                        mServiceProxy.login(jsonObject.toString(), "quickRegist");

                        String uName = "账号：" + rsponseJson.getString("userName");
                        String pWord = "恢复码：" + rsponseJson.getString("passwd");
                        saveBitmapForSdCard(mActivity, uName, pWord);
                        DCTrackingPoint.createAccount(rsponseJson.getString("userName"));
                        EventUtils.setRegister("quickregist", true);
                        login_flag = true;
                    } else {
                        String defaultMsg = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_fail_to_quick_regist"));
                        String errorMsg = parseErrorMsg(jsonResult, defaultMsg);
                        ToastUtils.showLong(mContext, errorMsg);
                    }
                    //以下业务不走账号回调，直接Return掉
                } else if (type == 6) {
                    //绑定游戏角色
                    if (jsonResult.isSuccess()) {
                        // Emptying bind_game_info marks that no binding is pending any more, so
                        // reBindGameUserId stops resending.
                        PreferenceUtils.setPrefString("bind_game_info", "");
                        YDLogger.user("Bind Game UserId Success!");
                    } else {
                        parseErrorMsg(jsonResult, "Bind GameuserId Fail!");
                        //保存待绑定的游戏角色信息
                        JSONObject requestJson = jsonResult.getRequestData();
                        // The failed request is kept as it is, ready to be sent again by
                        // reBindGameUserId after the next login.
                        if (requestJson != null) {
                            PreferenceUtils.setPrefString("bind_game_info", requestJson.toString());
                        }
                    }
                    return;
                } else if(type == 9){
                  //实名制
                    if(jsonResult.isSuccess()){
                        // The window closes only on success; on failure the page stays open and a
                        // fixed message about the ID card format is shown.
                        BaseFragment fragment = (BaseFragment) msg.getData().getSerializable("activity");
                        //实名制成功才关闭，不成功则提示
                        if (fragment != null && fragment.getActivity() != null) {
                            fragment.getActivity().finish();
                        }
                    } else {
                        ToastUtils.showLong(mContext, "身份证格式不正确");
                    }
                    return;
                } else if(type == 10){
                    //获取短信返回消息
                    if(callResultData != null && !callResultData.equals("")){
                        JSONObject json = new JSONObject(callResultData);
                        String mes = json.getString("message");
                        Log.e("hz", "message:" + mes);
                    } else {
                        String mes = parseErrorMsg(jsonResult, mContext.getResources().getString(ResUtils.getString("yd_retrieve_fail_to_get_business_code")));
                        ToastUtils.showLong(mContext, mes);
                    }
                    return;
                }else if(type == 11){
                    //一键登录
                    if (jsonResult.isSuccess()  && callResultData != null && !callResultData.equals("")) {

                        JSONObject rsponseJson = new JSONObject(callResultData);
                        Log.e("hz", "rsponseJson:" + rsponseJson);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("userName", rsponseJson.getString("userName"));
                        jsonObject.put("passwd", rsponseJson.getString("passwd"));
                        String uName = "账号：" + rsponseJson.getString("userName");
                        String pWord = "恢复码：" + rsponseJson.getString("passwd");
                        // getInt throws if loginType is missing; loginType 1 is counted as a new
                        // registration for the tracking calls, and any other value is not.
                        int loginType = rsponseJson.getInt("loginType");
                        saveBitmapForSdCard(mActivity, uName, pWord);
                        if(loginType == 1) {
                            DCTrackingPoint.createAccount(rsponseJson.getString("userName"));
                            EventUtils.setRegister("phoneregist", true);
                            Log.e("hz", "DCTrackingPoint loginType:" + loginType);
                        }
                        // Re-logs in with caller "quickRegist", so a uid new to this device is
                        // saved with isQR 1.
                        mServiceProxy.login(jsonObject.toString(), "quickRegist");
                        login_flag = true;
                    } else {
                        String mes = parseErrorMsg(jsonResult, mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_fail_to_login")));
                        ToastUtils.showLong(mContext, mes);
                    }
                    return;
                }else if (type == 7) {
                    //设备激活回调，成功时isInitSucc设为true
                    if(jsonResult.isSuccess()) {
                        YdPay.isInitSucc = true;
                        Log.e("hz", "DEVICE_ACTIVE:"+jsonResult.getCode());
                    } else {
                        //代表签名校验失败
                        YdPay.isInitSucc = false;
                        Log.e("hz", "签名校验失败:"+jsonResult.getCode());
                    }
                    return;
                }
                // The account for the host is filled from the response's uid, userName, tel and
                // "password" keys; optString leaves any missing field as an empty string.
                if (jsonResult.isSuccess() && callResultData != null && !callResultData.equals("")) {
                    JSONObject rsponseJson = new JSONObject(callResultData);
                    YDAccountModel account = new YDAccountModel();
                    String uid = rsponseJson.optString("uid");
                    String name = rsponseJson.optString("userName");
                    String tel = rsponseJson.optString("tel");
                    String password = rsponseJson.optString("password");
                    account.setAccountName(name);
                    account.setPhoneNumber(tel);
                    account.setPassword(password);
                    account.setUid(uid);
                    mYDAccountCallback.onSuccess(callbackType, account);
                    DCTrackingPoint.login(account.uid);
                } else {
                    // On failure the host receives the result code and raw message from the
                    // server, not the text shown in the toast.
                    mYDAccountCallback.onError(callbackType, jsonResult.getCode(), jsonResult.getMessage());
                }

            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if(!login_flag) {
            mYDAccountCallback.onCancel(); // 登录取消
        }
        login_flag = false;
    }

    /**
     * 更新用户等级
     * @param userInfo
     *        rolelevel 角色等级
     */
    public static void updateUserInfo(String userInfo){
        int userLevel = 0;
        try {
            String rolelevel = new JSONObject(userInfo).getString("rolelevel");
            userLevel = Integer.parseInt(rolelevel);
            Log.e("hz", "userLevel = " + userLevel);
        } catch (JSONException | NumberFormatException je) {
            je.printStackTrace();
        }
        EventUtils.setUpdateLevel(userLevel);
    }

    /**
     * Does nothing unless the app holds WRITE_EXTERNAL_STORAGE. It draws the two given lines onto
     * the "yd_account" drawable, writes it as a PNG named after the first line, adds it to the
     * media store and asks the scanner to index it. The context argument supplies the fallback
     * folder, content resolver and broadcast, while mActivity supplies the drawable.
     */
    public static void saveBitmapForSdCard(Activity context,String userName,String password) {
        // 有存储权限时才保存文件
        if (ContextCompat.checkSelfPermission(
                mContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED) {
            Bitmap bmp = BitmapFactory.decodeResource(mActivity.getResources(), ResUtils.getDrawable("yd_account"));
            // Decoded resources are immutable and Canvas needs a mutable bitmap, so a mutable
            // ARGB_8888 copy is drawn on instead.
            bmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(bmp);
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            //画笔颜色为黑色
            textPaint.setColor(Color.BLACK);
            textPaint.setStyle(Paint.Style.FILL);
            //字体大小
            textPaint.setTextSize(50);
            //抗锯齿
            textPaint.setAntiAlias(true);
            textPaint.setTextAlign(Paint.Align.CENTER);
            //添加文字
            canvas.drawText(userName, 750, 500, textPaint);
            canvas.drawText(password, 750, 700, textPaint);
            String savePath;
            // 判断sd卡是否存在
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // External storage is used when it is mounted; otherwise the files go in a folder
                // of the same name under the app's private files directory.
                savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/优点账号/";
            } else {
                savePath = context.getFilesDir().getAbsolutePath() + "/优点账号/";
            }
            File fil = new File(savePath);
            if (!fil.exists()) {// 不存在，继续
                fil.mkdirs();// 创建父类文件夹
            }
            File appDir = new File(savePath);
            if (!appDir.exists()) {
                appDir.mkdir();
            }
            // The first line, label included, becomes the file name, so the same account name
            // writes to the same file.
            File f = new File(savePath + userName + ".png");
            try {
                // createNewFile returns false when the file already exists; the FileOutputStream
                // below then truncates it, so an older image is overwritten.
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            FileOutputStream fOut = null;
            try {
                fOut = new FileOutputStream(f);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // If the file cannot be opened, the method returns before the gallery insert and
                // the scan.
                return;
            }
            try {
                // PNG is lossless, so the quality value 100 is ignored by compress.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                fOut.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                // insertImage adds the saved file to the media store as a separate gallery entry
                // titled with the first line.
                MediaStore.Images.Media.insertImage(context.getContentResolver(),
                        f.getAbsolutePath(), userName, null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // 最后通知图库更新
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(f)));
        }
    }
}
