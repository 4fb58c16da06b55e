/*
 * Computes HMAC-SHA1 request signatures in two forms. getSign hashes with the key plus "&" and
 * returns Base64, while getSign16 hashes with the key as given and returns lowercase hex. The
 * four-argument getSign joins appID, json and ext with "&" before signing.
 */
package com.bravitor.account.net;

import com.bravitor.account.util.YDLogger;
import com.sun.mail.util.BASE64EncoderStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 计算签名的工具类。
 */
public class SignUtils {

	private static final String UTF8 = "UTF-8";

	/**
	 * 规定名字，比较大众。网络传输中常用的。
	 */
	private static final String HMAC_SHA1 = "HmacSHA1";

	/**
	 * 核心算法。
	 */
	private static byte[] getHmacSHA1(String sign, String securityKey) {
		byte[] result = null;
		try {
			byte[] bytes = sign.getBytes(UTF8);
			// The key is the security key with "&" appended, so for example "abc" becomes "abc&";
			// getSign16 does not append it.
			byte[] key = (securityKey + "&").getBytes(UTF8);
			SecretKeySpec signKey = new SecretKeySpec(key, HMAC_SHA1);
			Mac mac = Mac.getInstance(HMAC_SHA1);
			mac.init(signKey);
			// Any failure is printed and null is returned.
			result = mac.doFinal(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 转基础64码
	 *
	 * @param value
	 * @return
	 */
	private static String getSign(byte[] value) {
		String sign = new String(BASE64EncoderStream.encode(value));
		// Each computed signature is written to YDLogger.self.
		YDLogger.self("sign:" + sign);
		return sign;
	}

	public static String getSign(String appID, String json, String ext, String openKey){
		StringBuilder sb = new StringBuilder();
		sb.append(appID).append("&").append(json).append("&").append(ext);

		// The values are joined unencoded, such as "id&{}&{...}", so callers must pass the same
		// raw strings they later URL-encode.
		return getSign(sb.toString() , openKey);
	}

	/**
	 * 16进制sign
	 * @param sign
	 * @param securityKey
	 * @return
	 */
	public static String getSign16(String sign, String securityKey) {
		String hmacsha1 = "";

		try {
			byte[] bytes = sign.getBytes(UTF8);
			byte[] key = securityKey.getBytes(UTF8);
			SecretKeySpec signKey = new SecretKeySpec(key, HMAC_SHA1);
			Mac mac = Mac.getInstance(HMAC_SHA1);
			mac.init(signKey);
			byte[] doFinal  = mac.doFinal(bytes);
			// Hex digits from Integer.toHexString are already lowercase; on any exception the
			// method returns "".
			hmacsha1 = bytesToHexString(doFinal).toLowerCase();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return hmacsha1;
	}

	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		// Returns null rather than "" for null or empty input.
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			// Masking turns a signed byte into 0 to 255; for example byte -1 becomes 255, which is
			// written as "ff".
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			// Pads single digits so each byte takes two characters; 0x0a gives "a", which is
			// written as "0a".
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	/**
	 * 参数一：将appID, json, ext的值直接用 & 拼接
	 * 参数二：密钥
	 * 返回值：返回通过计算生成的签名。
	 *
	 * 计算签名，需要传输的参数有sign, appID, json, ext，在这之间的&符号都不需要关注，直接放进参数中。
	 */
	public static String getSign(String sign, String securityKey) {
		return getSign(getHmacSHA1(sign, securityKey));
	}
}
