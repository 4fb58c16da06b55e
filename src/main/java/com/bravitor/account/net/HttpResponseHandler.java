/*
 * For each sendHttpRequest, onStart runs first, then one of onSuccess or onFailure.
 */
package com.bravitor.account.net;

/**
 * HttpResponse 的回调，均在主线程执行
 */
public abstract class HttpResponseHandler {

    public abstract void onStart();

    public abstract void onSuccess(String content);

    public abstract void onFailure(int errorNo);
}
