/*
 * Builds the script callbackName.method(arg) and runs it in the WebView, ignoring its result; for
 * example, callbackName cb with invoke("done", new MarshallableString("ok")) runs cb.done("ok").
 */
package com.bravitor.account.jsbridge;

import android.webkit.WebView;

/**
 * 回调页面：在 WebView 中执行 callbackName.method(param)，需在主线程调用
 */
public class ServerCallback {

    private final WebView webView;
    private final String callbackName;

    public ServerCallback(WebView webView, String callbackName) {
        this.webView = webView;
        this.callbackName = callbackName;
    }

    public void invoke(String method, Marshallable param) {
        String arg = param == null ? null : param.marshall();
        webView.evaluateJavascript(callbackName + "." + method + "(" + (arg == null ? "" : arg) + ")", null);
    }
}
