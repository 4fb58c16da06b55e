/*
 * Exposes itself to the WebView's page script under the name YDJsBridge as soon as it is
 * constructed. register files each handler under its getName, so a later handler with the same
 * name replaces the earlier one. call, which page script reaches, looks the handler up and gives
 * it the raw data plus a ServerCallback bound to the same WebView and callbackName. An unknown
 * handler name is dropped without a reply and is logged only when DEBUG is set. monitor only logs.
 */
package com.bravitor.account.jsbridge;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * 页面通过 window.YDJsBridge.call(handlerName, data, callbackName) 调用已注册的处理器
 */
public class JsBridge {

    public static final String INTERFACE_NAME = "YDJsBridge";
    public static boolean DEBUG = false;

    private final WebView webView;
    private final Map<String, SimpleServerHandler> handlers = new HashMap<String, SimpleServerHandler>();

    public JsBridge(WebView webView) {
        this.webView = webView;
        webView.addJavascriptInterface(this, INTERFACE_NAME);
    }

    public void register(SimpleServerHandler handler) {
        handlers.put(handler.getName(), handler);
    }

    @JavascriptInterface
    public void call(String handlerName, String data, String callbackName) {
        SimpleServerHandler handler = handlers.get(handlerName);
        if (DEBUG) {
            Log.d(INTERFACE_NAME, "call " + handlerName + (handler == null ? " (no handler)" : ""));
        }
        if (handler != null) {
            handler.handle(data, new ServerCallback(webView, callbackName));
        }
    }

    public void monitor(String url) {
        if (DEBUG) {
            Log.d(INTERFACE_NAME, "page finished: " + url);
        }
    }
}
