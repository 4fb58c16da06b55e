/*
 * Named handler for JsBridge: register files it under getName, and call hands it the page's data
 * and a reply callback.
 */
package com.bravitor.account.jsbridge;

/**
 * 页面按 name 调用的处理器
 */
public abstract class SimpleServerHandler {

    private final String name;

    public SimpleServerHandler(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract void handle(String data, ServerCallback callback);
}
