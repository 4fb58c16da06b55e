/*
 * Sends account requests as HTTP POSTs, each on a fresh background thread, and posts every outcome
 * back as a JsonResult inside a Message to a Handler. Most calls go through httpRequst, whose form
 * body from buildRequestBody pairs the caller's JSON with a device and app JSON from buildExt and
 * an HMAC signature from SignUtils. telRigist and getVerifi go through httpRequst1, which posts
 * the raw JSON. Both paths copy the reply's statusCode and content into the result and map
 * exceptions to an ErrorCode entry. The singleton keeps the Context and Handler from its first
 * getInstance call, and the fragment from setCurFragment rides along in each reply.
 */
package com.bravitor.account.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bravitor.account.activity.AppConfig;
import com.bravitor.account.ui.BaseFragment;
import com.bravitor.account.util.AccountUtils;
import com.bravitor.account.util.DeviceUtils;
import com.bravitor.account.util.MutilChannelPackageUtils;
import com.bravitor.account.util.NetUtils;
import com.bravitor.account.util.PackageUtils;
import com.bravitor.account.util.SimInfoUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request runs on its own thread. The JsonResult comes back through a Handler, always with
 * what AppConfig.HTTP_SERVER_CALLBACK_CODE.
 */
public class LoginServiceProxy {

	private static LoginServiceProxy sInstance;
	private Handler mainThreadHandler = null;
	private Context mContext = null;
	private BaseFragment mCurFragment = null;

	private LoginServiceProxy(Context context, Handler mainThreadHandler) {
		this.mainThreadHandler = mainThreadHandler;
		this.mContext = context;
	}

	/**
	 * Once sInstance is set, later calls return it and ignore their context and handler arguments.
	 */
	public static LoginServiceProxy getInstance(Context context, Handler mainThreadHandler) {
		if (sInstance == null) {
			synchronized (LoginServiceProxy.class) {
				sInstance = new LoginServiceProxy(context, mainThreadHandler);
			}
		}

		return sInstance;
	}

	/**
	 * Worker threads read this field only when they post a reply, so the fragment attached is
	 * whichever one is current when the request finishes, not when it started.
	 */
	public void setCurFragment(BaseFragment fragment) {
		mCurFragment = fragment;
	}

	/**
	 * 登录
	 */
	public void login(String json, String caller) {
		// The type codes passed here let the receiving handler tell replies apart, because all
		// replies share HTTP_SERVER_CALLBACK_CODE.
		this.httpRequst(json, "https://user.sdk-account.example/usr/login.do", 0, caller, mainThreadHandler);
	}

	/**
	 * 快速注册
	 */
	public void quickRegister(String json) {
		// Each public method fixes a URL, a type code and a caller tag; for example quickRegister
		// gives type 4 with caller "quickRegister", and the receiving handler uses these to tell
		// replies apart.
		this.httpRequst(json, "https://user.sdk-account.example/usr/registOne.do", 4, "quickRegister", mainThreadHandler);
	}

	/**
	 * 设备激活
	 *
	 */
	public void deviceActive(String json) {

		// Unlike the other requests, this one goes to the pay host rather than the user host.
		this.httpRequst(json, "https://pay.sdk-account.example/pay/initalVerify.do", 7, "deviceActive", mainThreadHandler);
	}

	/**
	 * 获取验证码
	 */
	public void getCode(String json, Handler codeTimerHandler) {
		// The reply goes to the given codeTimerHandler instead of the main-thread handler; if that
		// handler is null, no reply message is sent at all.
		this.httpRequst(json, "https://user.sdk-account.example/common/sendVerifyCode.do", 5, "getCode", codeTimerHandler);
	}

	/**
	 * 将游戏用户id与渠道用户id绑定的接口
	 */
	public void bindGameUserId(String json) {
		this.httpRequst(json, "https://user.sdk-account.example/usr/bindGame.do", 6, "bindGameUserId", mainThreadHandler);
	}

	/**
	 * 注册
	 */
	public void regist(String json) {
		this.httpRequst(json, "https://user.sdk-account.example/usr/regist.do", 1, "regist", mainThreadHandler);
	}
	/**
	 * 手机号注册
	 */
	public void telRigist(String json) {
		// Uses httpRequst1, so the body is the unsigned raw JSON; telRigist, getVerifi and submit
		// share the caller tag "realname", so only their type codes 11, 10 and 9 tell them apart.
		this.httpRequst1(json, "https://user.sdk-account.example/api/v3/user/register/phone", 11, "realname", mainThreadHandler);
	}
	//获取验证码
	public void getVerifi(String json) {
		this.httpRequst1(json, "https://user.sdk-account.example/api/v3/user/verify/code", 10, "realname", mainThreadHandler);
	}

	/**
	 * 提交实名制
	 */
	public void submit(String json) {
		this.httpRequst(json, "https://user.sdk-account.example/user/identity/submit.do", 9, "realname", mainThreadHandler);
	}

	/**
	 * 重置密码
	 *
	 * @param json
	 */
	public void retrieve(String json) {
        this.httpRequst(json, "https://user.sdk-account.example/usr/resetPasswd.do", 2, "retrieve", mainThreadHandler);
    }

	/**
	 * Used for URL-encoding the signed form fields and for turning the raw JSON into bytes in
	 * httpRequst1.
	 */
	public static final String ENCODE = "UTF-8";

	/**
	 * 拼装公共参数
	 */
	private static String buildExt(Context ctx) {

		// A JSONException is only printed, so the caller then gets whatever keys were put before
		// the failure.
		JSONObject obj = new JSONObject();
		try {
			//公共接入参数拼装
			obj.put("sdkVersion", "PAY100302");
			obj.put("osVersion", DeviceUtils.getOSVersion());
			obj.put("manufacturer", DeviceUtils.getManufacturer());
			obj.put("brand", DeviceUtils.getBrand() + "|" + DeviceUtils.getModel());
			obj.put("androidId", DeviceUtils.getAndroidId(ctx));
			// imei1 and imsi1 are preset to "" so those keys exist even when no SIM data is found.
			obj.put("imei1", "");
			obj.put("imsi1", "");
			List<String> imeiList = SimInfoUtils.getImeiList(ctx);
			if(imeiList != null && !imeiList.isEmpty()){
				// A list of exactly two fills imei1 and imei2; any other non-empty size, such as
				// one or three, fills only imei1 from the first entry.
				if(imeiList.size() == 2){
					obj.put("imei1", imeiList.get(0));
					obj.put("imei2", imeiList.get(1));
				}else{
					obj.put("imei1", imeiList.get(0));
				}
			}
			List<String> imsiList = SimInfoUtils.getImsiList(ctx);
			if(imsiList != null && !imsiList.isEmpty()){
				// Follows the same rule as the IMEI block: exactly two entries fill imsi1 and
				// imsi2, otherwise only the first is used.
				if(imsiList.size() == 2){
					obj.put("imsi1", imsiList.get(0));
					obj.put("imsi2", imsiList.get(1));
				}else{
					obj.put("imsi1", imsiList.get(0));
				}
			}
			obj.put("mac", DeviceUtils.getMacAddress(ctx));
			obj.put("platform", 2);
			obj.put("network", NetUtils.getReportNetworkValue(ctx));
			obj.put("apkSign", PackageUtils.getSign(ctx));
			obj.put("packageName", PackageUtils.getPackageName(ctx));
			obj.put("appVersion", PackageUtils.getVersionName(ctx));
			obj.put("appVersionCode", PackageUtils.getVersionCode(ctx));
			obj.put("channelId", MutilChannelPackageUtils.getChannelFromMeta(ctx));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj.toString();
	}

	// 公共请求处理
	public String buildRequestBody(String json) {

		// The string signed is appID&json&ext, built from the unencoded values, while the body
		// carries URL-encoded json, ext and sign; appID is neither encoded nor changed.
		String ext_json = buildExt(mContext);
		StringBuilder signStr = new StringBuilder();
		signStr.append(AccountUtils.getAPPID());
		signStr.append("&");
		signStr.append(json);
		signStr.append("&");
		signStr.append(ext_json);

		// Signs with HMAC-SHA1 using the open key followed by "&" as the key, then Base64-encodes
		// the result.
		String sign = SignUtils.getSign(signStr.toString(), AccountUtils.getOpenKey());
		HashMap<String, String> params = new HashMap<String, String>();
		try {
			params.put("appID", AccountUtils.getAPPID());
			params.put("json", URLEncoder.encode(json, ENCODE));
			params.put("ext", URLEncoder.encode(ext_json, ENCODE));
			params.put("sign", URLEncoder.encode(sign, ENCODE));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return toParamsString(params);
	}

	/**
	 * Joins entries as key=value& and then drops the last "&"; the order follows HashMap
	 * iteration, so it is unspecified, and values are written as given. An empty map would make
	 * substring(0, -1) throw StringIndexOutOfBoundsException.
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


	// 发送带签名的公共参数请求，结果通过threadHandler回传
	public void httpRequst(final String json, final String requstUrl,final int type,
						   final String caller, final Handler threadHandler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The Message and result are created before the try block so the finally block can
				// always post something, whether the request worked or failed.
				Message msg = new Message();
				msg.what = AppConfig.HTTP_SERVER_CALLBACK_CODE;
				JsonResult<String> result = new JsonResult<String>();
				result.setType(type);
				result.setCaller(caller);

				try {
					URL url = new URL(requstUrl);
					final HttpURLConnection connection = (HttpURLConnection) url.openConnection();

					connection.setRequestMethod("POST");
					// Allows 20 seconds to connect and 8 seconds for each read; a timeout throws
					// and ends in the catch branch.
					connection.setConnectTimeout(20000);
					connection.setReadTimeout(8000);
					connection.setDoOutput(true);
					connection.setDoInput(true);
					connection.setUseCaches(false);

					connection.connect();

					// Parsing the caller's JSON here means malformed input throws before any body
					// is written, and the reply then carries an ErrorCode result.
					result.setRequestData(new JSONObject(json));

					DataOutputStream out = new DataOutputStream(connection.getOutputStream());
					// writeBytes keeps only the low byte of each char; the URL-encoded fields are
					// plain ASCII.
					out.writeBytes(buildRequestBody(json));    // POST请求的内容
					out.flush();
					out.close();

					// For HTTP error statuses this call throws an IOException, so those replies
					// take the catch path instead of being parsed.
					InputStream in = connection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					StringBuilder response = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
					reader.close();
					connection.disconnect();

					String bodyString = response.toString();
					JSONObject jsonObject = new JSONObject(bodyString);

					// If the reply has no statusCode, the result keeps JsonResult's default code.
					if (jsonObject.has("statusCode")) {
						result.setCode(jsonObject.getInt("statusCode"));

					}

					if (jsonObject.has("content")) {
						// The code must be set first, because isSuccess decides whether content
						// becomes the data or the error message.
						if (result.isSuccess()) {
							result.setData(jsonObject.getString("content"));

						} else {
							result.setMessage(jsonObject.getString("content"));
						}
					}

				} catch (Exception e) {
					// The code comes from ErrorCode.getErrorCode using the stored context, and its
					// text comes from ErrorDescMap.
					int errorCode = ErrorCode.getErrorCode(mContext);
					result.setCode(errorCode);
					result.setMessage(ErrorCode.ErrorDescMap.get(errorCode));

				} finally {
					// With a null handler the result is dropped silently.
					if (null != threadHandler) {
						msg.obj = result;
						Bundle bundle = new Bundle();
						// The fragment is stored as a Serializable under the key "activity", so
						// receivers read it back with that key.
						bundle.putSerializable("activity", mCurFragment);
						msg.setData(bundle);
						threadHandler.sendMessage(msg);
					}
				}

			}
		}).start();
	}

	/**
	 * The body is the raw JSON only. The reply is read only on status 200. Any other status posts
	 * a result with that status as its code.
	 */
	public void httpRequst1(final String json, final String requstUrl,final int type,
						   final String caller, final Handler threadHandler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = AppConfig.HTTP_SERVER_CALLBACK_CODE;
				JsonResult<String> result = new JsonResult<String>();
				result.setType(type);
				result.setCaller(caller);
				HttpURLConnection connection;
				try {
					URL url = new URL(requstUrl);
				    connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("POST");
					connection.setConnectTimeout(20000);
					connection.setReadTimeout(8000);
					connection.setDoOutput(true);
					connection.setDoInput(true);
					connection.setUseCaches(false);
					connection.connect();
					DataOutputStream out = new DataOutputStream(connection.getOutputStream());
					// The JSON is sent as UTF-8 bytes with no signing or encoding, unlike
					// httpRequst.
					out.write(json.getBytes(ENCODE)); // 这里是POST请求的内容，可以写{"key":"value"}这种格式
					out.flush();
					out.close();
					// Only status 200 is parsed; for example a 500 skips the body, and the
					// result's code becomes 500.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream in = connection.getInputStream();
						BufferedReader reader = new BufferedReader(new InputStreamReader(in));
						StringBuilder response = new StringBuilder();
						String line;
						while ((line = reader.readLine()) != null) {
							response.append(line);
						}
						reader.close();
						String	bodyString = response.toString();
						JSONObject jsonObject = new JSONObject(bodyString);
						if (jsonObject.has("statusCode")) {
							result.setCode(jsonObject.getInt("statusCode"));
							// The whole body is stored as data first; on success a content field
							// replaces it, and on failure the data keeps the full body while
							// content becomes the message.
							result.setData(bodyString);
						}
						if (jsonObject.has("content")) {
							if (result.isSuccess()) {
								result.setData(jsonObject.getString("content"));
							} else {
								result.setMessage(jsonObject.getString("content"));
							}
						}
					} else {
						Log.e("hz","connection.getErrorStream(): "+connection.getErrorStream());
						result.setCode(connection.getResponseCode());
						// The message is always the REQUEST_FAILED text, whatever status was
						// returned.
						result.setMessage(ErrorCode.ErrorDescMap.get(ErrorCode.REQUEST_FAILED));
					}
					connection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("hz","httpRequst exception : " + e.getMessage());
					int errorCode = ErrorCode.getErrorCode(mContext);
					result.setCode(errorCode);
					result.setMessage(ErrorCode.ErrorDescMap.get(errorCode));
				} finally {
					if (null != threadHandler) {
						msg.obj = result;
						Bundle bundle = new Bundle();
						bundle.putSerializable("activity", mCurFragment);
						msg.setData(bundle);
						threadHandler.sendMessage(msg);
					}
				}

			}
		}).start();
	}


}
