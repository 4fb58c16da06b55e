/*
 * Holds one server reply together with its request context: data of type T, the request's JSON,
 * and the type and caller fields. isSuccess compares code with 200 and looks at nothing else, so a
 * reply with code 200 and no data still counts as a success. A new instance has code 0, so an
 * unfilled result reports failure.
 */
package com.bravitor.account.net;

import org.json.JSONObject;

/**
 * 服务端返回结果，code 为 200 时表示成功
 */
public class JsonResult<T> {

    public static final int SUCCESS_CODE = 200;

    private int type;
    private String caller;
    private T data;
    private int code;
    private String message;
    private JSONObject requestData;

    public boolean isSuccess() {
        return code == SUCCESS_CODE;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public JSONObject getRequestData() {
        return requestData;
    }

    public void setRequestData(JSONObject requestData) {
        this.requestData = requestData;
    }
}
