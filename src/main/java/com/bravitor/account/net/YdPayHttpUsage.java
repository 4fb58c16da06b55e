/*
 * Builds signed form bodies for the activation, init and payment endpoints and passes them, with
 * the caller's HttpResponseHandler, to HttpResponse.sendHttpRequest. Most calls sign
 * appID&json&ext with the app key through SignUtils, taking ext from
 * YdPay.getInstance().getExtInfo(). orderResultQuery instead signs appID&orders&nonceStr. Relative
 * actions are resolved by getAbsoluteUrl, which switches to a debug host when AppConfig.mIsDebug
 * is set, while the activation and init actions are full URLs. Every method is static, and
 * encoding or JSON exceptions pass straight to the caller.
 */
package com.bravitor.account.net;

import android.util.Log;

import com.bravitor.account.activity.AppConfig;
import com.bravitor.account.activity.YdPay;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

/**
 * Http请求服务类
 */
public class YdPayHttpUsage {
    private static final String ENCODE = "UTF-8";


    private static final String ACTION_DEVICE_ACTIVE = "https://user.sdk-account.example/usr/deviceActive.do";
    private static final String ACTION_INIT_SDK = "https://user.sdk-account.example/usr/sdk/init.do";
    /**
     * Relative paths like this are resolved through getAbsoluteUrl before sending.
     */
    private static final String ACTION_GETALLPAYWAY = "pay/getAllPayWay.do";
    private static final String ACTION_SUBMITORDER = "pay/submitOrder.do";


    private static final String ACTION_ORDER_RESULT_QUERY = "pay/query";

    /**
     * Works the same as LoginServiceProxy.toParamsString: unspecified HashMap order, a trimmed
     * trailing "&", and a throw on an empty map.
     */
    public static String toParamsString(HashMap param) {
        StringBuffer sb = new StringBuffer();
        Set<String> keys = param.keySet();
        for (String key : keys) {
            sb.append(key + "=" + param.get(key));
            sb.append("&");
        }
        return sb.toString().substring(0, sb.length() - 1);
    }

    public static String getRandomNumber() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        Date date = new Date();
        String dateText = simpleDateFormat.format(date);
        Random random = new Random();
        // nextDouble is in [0, 1), so this gives 10000 to 99999, always five digits.
        int randomNum = (int) (random.nextDouble() * 90000) + 10000;
        // The five random digits come first, then the eight-digit yyyyMMdd date, giving a
        // 13-character nonce.
        return randomNum + dateText;
    }

    /**
     * 设备激活接口
     *
     * @param appID
     * @throws Exception
     */
    public static void deviceActive(String appID, String appKey, HttpResponseHandler responseHandler) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        // The business JSON is fixed as "{}", so the signature covers only appID, "{}" and ext.
        String json = "{}";
        String ext = YdPay.getInstance().getExtInfo();

        params.put("appID", appID);
        params.put("ext", URLEncoder.encode(ext, ENCODE));
        params.put("json", URLEncoder.encode(json, ENCODE));
        // The signature is built from the raw json and ext, not the URL-encoded values placed in
        // params.
        String sign = SignUtils.getSign(appID, json, ext, appKey);
        params.put("sign", URLEncoder.encode(sign, ENCODE));
        HttpResponse.sendHttpRequest(ACTION_DEVICE_ACTIVE, toParamsString(params), responseHandler);
    }

    /**
     * 初始化SDK 接口
     *
     * @param appID
     * @throws Exception
     */
    public static void initSDK(String appID, String appKey, HttpResponseHandler handler) throws Exception {

        HashMap<String, String> params = new HashMap<String, String>();
        String json = "{}";
        String ext = YdPay.getInstance().getExtInfo();
        params.put("appID", appID);
        params.put("ext", URLEncoder.encode(ext, ENCODE));
        params.put("json", URLEncoder.encode(json, ENCODE));
        String sign = SignUtils.getSign(appID, json, ext, appKey);
        params.put("sign", URLEncoder.encode(sign, ENCODE));
        // Logs the full ext JSON under the tag "hz" on every init.
        Log.e("hz", "initSDK : ext:"+ext);
        HttpResponse.sendHttpRequest(ACTION_INIT_SDK, toParamsString(params), handler);
    }

    /**
     * 通过产品币额获取对应可用通道列表 接口
     *
     * @param appID
     * @param productNo
     * @param amout
     * @param appKey
     * @param handler
     * @throws Exception
     */
    public static void getAllPayWay(String appID, String productNo, int amout, String appKey, HttpResponseHandler handler) throws Exception {

        HashMap<String, String> params = new HashMap<String, String>();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("productNo", productNo);
        // amount goes in as a JSON number here, while submitOrder sends amount as a quoted string.
        jsonObject.put("amount", amout);

        String ext = YdPay.getInstance().getExtInfo();
        params.put("appID", appID);
        params.put("json", URLEncoder.encode(jsonObject.toString(), ENCODE));
        params.put("ext", URLEncoder.encode(ext, ENCODE));
        // Calls jsonObject.toString() again; the object is not changed in between, so the signed
        // text matches the encoded json field.
        String sign = SignUtils.getSign(appID, jsonObject.toString(), ext, appKey);
        params.put("sign", URLEncoder.encode(sign, ENCODE));

        HttpResponse.sendHttpRequest(getAbsoluteUrl(ACTION_GETALLPAYWAY), toParamsString(params), handler);
    }


    public static void submitOrder(String appID, String appKey, String orderNo, String userName, String productNo, String amount, String payWayNo, String userpara, HttpResponseHandler handler) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        JSONObject obj = new JSONObject();
        obj.put("orderNo", orderNo);
        obj.put("userName", userName);
        obj.put("productNo", productNo);
        obj.put("amount", amount);
        obj.put("payWay", payWayNo);
        obj.put("userpara", userpara);
        // Every order carries the same fixed returnurl value.
        obj.put("returnurl", "https://return.example");

        String json = obj.toString();
        String ext = YdPay.getInstance().getExtInfo();
        String sign = SignUtils.getSign(appID, json, ext, appKey);

        params.put("appID", appID);
        params.put("json", URLEncoder.encode(json, ENCODE));
        params.put("ext", URLEncoder.encode(ext, ENCODE));

        params.put("sign", URLEncoder.encode(sign, ENCODE));

        HttpResponse.sendHttpRequest(getAbsoluteUrl(ACTION_SUBMITORDER), toParamsString(params), handler);
    }

    public static void orderResultQuery(String appID, String appKey, String orders, HttpResponseHandler handler) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();

        String nonceStr = getRandomNumber();
        StringBuilder sbSign = new StringBuilder();
        sbSign.append(appID);
        sbSign.append("&");
        sbSign.append(orders);
        sbSign.append("&");
        sbSign.append(nonceStr);

        params.put("appID", appID);
        // orders and nonceStr go into the body without URL encoding; only the signature is
        // encoded.
        params.put("orders", orders);
        params.put("nonceStr", nonceStr);
        // Here the signature covers appID&orders&nonceStr instead of appID&json&ext.
        String sign = SignUtils.getSign(sbSign.toString(), appKey);
        params.put("sign", URLEncoder.encode(sign, ENCODE));

        HttpResponse.sendHttpRequest(getAbsoluteUrl(ACTION_ORDER_RESULT_QUERY), toParamsString(params), handler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        String absoluteUrl = "";
        // The debug host is prefixed directly, so it must end with "/" for paths like "pay/query"
        // to join correctly.
        if (AppConfig.mIsDebug) {
            absoluteUrl = AppConfig.DEBUG_MODE_HOST + relativeUrl;
        } else {
            absoluteUrl = "https://pay.sdk-account.example/" + relativeUrl;
        }

        return absoluteUrl;
    }
}
