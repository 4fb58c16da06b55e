/*
 * Chooses the local error code for a request that produced no usable server result: 1001 when
 * NetUtils reports no connection, otherwise 1002. ErrorDescMap holds the user-facing text for each
 * code and is filled once in the static initializer when the class loads.
 */
package com.bravitor.account.net;

import android.content.Context;

import com.bravitor.account.util.NetUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 请求没有得到服务端结果时的错误码
 */
public class ErrorCode {

    public static final int NETWORK_NOT_CONNECTED = 1001;
    public static final int REQUEST_FAILED = 1002;

    public static final Map<Integer, String> ErrorDescMap = new HashMap<Integer, String>();

    static {
        ErrorDescMap.put(NETWORK_NOT_CONNECTED, "网络未连接，请检查网络设置");
        ErrorDescMap.put(REQUEST_FAILED, "网络请求失败，请稍后重试");
    }

    public static int getErrorCode(Context context) {
        if (!NetUtils.isConnected(context)) {
            return NETWORK_NOT_CONNECTED;
        }
        return REQUEST_FAILED;
    }
}
