/*
 * Turns a Java string into a quoted, escaped JavaScript string literal through JSONObject.quote;
 * null stays null, meaning no argument.
 */
package com.bravitor.account.jsbridge;

import org.json.JSONObject;

/**
 * 以 JavaScript 字符串交给页面，null 表示没有参数
 */
public class MarshallableString implements Marshallable {

    private final String value;

    public MarshallableString(String value) {
        this.value = value;
    }

    @Override
    public String marshall() {
        return value == null ? null : JSONObject.quote(value);
    }
}
