/*
 * Provides account actions for the web view: closing it, switching account, changing the stored
 * password, phone or user name, and reading user info. Each action reports back by posting a
 * Message to a shared static Handler. The three update methods follow the same steps: read the
 * cur_account JSON from preferences, change one field, save the record under its uid in the
 * ACCOUNT_LIST map and again as the current account, then post JS_CALLBACK_CODE with the
 * ServerCallback and a callbackMethod of "callback". The two-argument getInstance must run first,
 * because it sets the static handler and activity that the methods use.
 */
package com.bravitor.account.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.bravitor.account.activity.AppConfig;
import com.bravitor.account.activity.LoginSDKActivity;
import com.bravitor.account.jsbridge.ServerCallback;
import com.bravitor.account.listener.YDAccountModel;
import com.bravitor.account.listener.YDAccountSwitchCallback;
import com.bravitor.account.util.AccountUtils;
import com.bravitor.account.util.PreferenceConstants;
import com.bravitor.account.util.PreferenceUtils;
import com.bravitor.account.util.YDLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewJsFunction {

    /**
     * Created by the first two-argument getInstance call; until then the no-argument getInstance
     * returns null.
     */
    private static WebViewJsFunction mWebViewJsFunctionInstance = null;
    private static Handler mHandler;

    public static Context mContext = null;
    public static Activity mActivity = null;

    /**
     * Each call rebinds the static handler and activity, but mContext is set only in the
     * constructor, so it keeps the application context of the first activity. Example:
     * getInstance(A, h1) then getInstance(B, h2) leaves mHandler h2, mActivity B and mContext from
     * A.
     */
    public static WebViewJsFunction getInstance(Activity activity, Handler h) {
        if (mWebViewJsFunctionInstance == null) {
            mWebViewJsFunctionInstance = new WebViewJsFunction(activity,h);
        }
        mHandler = h;
        mActivity = activity;
        return mWebViewJsFunctionInstance;
    }

    public static WebViewJsFunction getInstance() {
        return mWebViewJsFunctionInstance;
    }

    private WebViewJsFunction(Activity activity, Handler h) {
        mHandler = h;
        mActivity = activity;
        mContext = activity.getApplicationContext();
    }
    
    /**
     * Posts a bare CLOSE_WEB_VIEW message with no callback or bundle data; the handler passed to
     * getInstance acts on it.
     */
    public void closeWebView(ServerCallback serverCallback){
        Message msg = new Message();
        msg.what = AppConfig.CLOSE_WEB_VIEW;
        mHandler.sendMessage(msg);
    }
    
    public void switchAccount(ServerCallback serverCallback){
        try{
            String cur_account_info = PreferenceUtils.getPrefString(PreferenceConstants.CUR_ACCOUNT, "{}");
            // The stored account holds the password, so its content is not logged
            YDLogger.self("cur_account_info : [redacted], password : ");
            // Parsed before the stored account is cleared below, so the switch callback still gets
            // the outgoing account's uid, password, phone and name. With nothing stored, the
            // default "{}" makes optString return empty strings.
            final JSONObject userInfo = new JSONObject(cur_account_info);
            // Logout and closing the web view come before the saved account and login flags are
            // reset; login then restarts with the stored app ID, open key and login callback.
            LoginSDKActivity.logout(mActivity);
            closeWebView(serverCallback);
            PreferenceUtils.setPrefString(PreferenceConstants.CUR_ACCOUNT, "{}");
            PreferenceUtils.setPrefBoolean(PreferenceConstants.AUTO_LOGINED, false);
            PreferenceUtils.setPrefBoolean(PreferenceConstants.LOGINSTATUS, false);
            YDAccountSwitchCallback accountSwitchCallback = LoginSDKActivity.getSwitchUserCallback();
            if(accountSwitchCallback != null){
                YDAccountModel data = new YDAccountModel();
                data.setUid(userInfo.optString("uid"));
                data.setPassword(userInfo.optString("passwd"));
                data.setPhoneNumber(userInfo.optString("tel"));
                data.setAccountName(userInfo.optString("userName"));
                accountSwitchCallback.callback(data);
            }
            LoginSDKActivity.login(mActivity, AccountUtils.getAPPID(), AccountUtils.getOpenKey(), LoginSDKActivity.getLoginCallback());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void updatePasswd(ServerCallback serverCallback, String password){
        try {
            String cur_account_info = PreferenceUtils.getPrefString(PreferenceConstants.CUR_ACCOUNT, "{}");
            // The stored account holds the password, so its content is not logged
            YDLogger.self("cur_account_info : [redacted], password : ");
            final JSONObject userInfo = new JSONObject(cur_account_info);
            // The changed record is saved twice: under its uid inside the ACCOUNT_LIST JSON map,
            // replacing any earlier entry for that uid, and as the whole cur_account string.
            userInfo.put("passwd", password);
            String uid = userInfo.optString("uid");
            PreferenceUtils.setPrefJsonNoWriteOver(PreferenceConstants.ACCOUNT_LIST, uid, userInfo);
            PreferenceUtils.setPrefString(PreferenceConstants.CUR_ACCOUNT, userInfo.toString());
            Message msg = new Message();
            msg.obj = serverCallback;
            msg.what = AppConfig.JS_CALLBACK_CODE;
            Bundle b = new Bundle();
            b.putString("callbackMethod", "callback");
            msg.setData(b);
            mHandler.sendMessage(msg);
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public void updateTelephone(ServerCallback serverCallback, String telephone){
        try {
            String cur_account_info = PreferenceUtils.getPrefString(PreferenceConstants.CUR_ACCOUNT, "{}");
            final JSONObject userInfo = new JSONObject(cur_account_info);
            userInfo.put("tel", telephone);
            String uid = userInfo.optString("uid");
            // Same save-and-notify steps as updatePasswd; only the tel field changes.
            PreferenceUtils.setPrefJsonNoWriteOver(PreferenceConstants.ACCOUNT_LIST, uid, userInfo);
            PreferenceUtils.setPrefString(PreferenceConstants.CUR_ACCOUNT, userInfo.toString());
            Message msg = new Message();
            msg.obj = serverCallback;
            msg.what = AppConfig.JS_CALLBACK_CODE;
            Bundle b = new Bundle();
            b.putString("callbackMethod", "callback");
            msg.setData(b);
            mHandler.sendMessage(msg);
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public void updateUserName(ServerCallback serverCallback, String userName){
        try {
            String cur_account_info = PreferenceUtils.getPrefString(PreferenceConstants.CUR_ACCOUNT, "{}");
            final JSONObject userInfo = new JSONObject(cur_account_info);
            userInfo.put("userName", userName);
            String userId = userInfo.optString("uid");
            // Same steps again, changing userName.
            PreferenceUtils.setPrefJsonNoWriteOver(PreferenceConstants.ACCOUNT_LIST, userId, userInfo);
            PreferenceUtils.setPrefString(PreferenceConstants.CUR_ACCOUNT, userInfo.toString());
            Message msg = new Message();
            msg.obj = serverCallback;
            msg.what = AppConfig.JS_CALLBACK_CODE;
            Bundle b = new Bundle();
            b.putString("callbackMethod", "callback");
            msg.setData(b);
            mHandler.sendMessage(msg);
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds the reply from the stored account plus the app ID, open key and auto-login flag.
     * autoLogin is sent as 1 or 0 and loginStatus is always true. The JSON goes into the bundle as
     * the param string next to callbackMethod.
     */
    public void getUserInfo(ServerCallback serverCallback){
        try {
            String cur_account_info = PreferenceUtils.getPrefString(PreferenceConstants.CUR_ACCOUNT, "{}");
            JSONObject userInfo = new JSONObject(cur_account_info);
            String userName = userInfo.optString("userName");
            String tel = userInfo.optString("tel");
            String uid = userInfo.optString("uid");
            String appId = AccountUtils.getAPPID();
            String openKey = AccountUtils.getOpenKey();
            boolean auto = PreferenceUtils.getPrefBoolean(PreferenceConstants.AUTO_LOGINED, false);
            String platform = "android";
            JSONObject retObject = new JSONObject();
            retObject.put("userName", userName);
            retObject.put("appID", appId);
            retObject.put("platform", platform);
            retObject.put("openKey", openKey);
            retObject.put("autoLogin", auto ? 1 : 0);
            retObject.put("tel", tel);
            retObject.put("uid", uid);
            retObject.put("loginStatus", true);
            Message msg = new Message();
            msg.obj = serverCallback;
            msg.what = AppConfig.JS_CALLBACK_CODE;
            Bundle b = new Bundle();
            b.putString("callbackMethod", "callback");
            b.putString("param", retObject.toString());
            msg.setData(b);
            mHandler.sendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
