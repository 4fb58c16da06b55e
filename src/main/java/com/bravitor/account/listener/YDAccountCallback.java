package com.bravitor.account.listener;

/**
 * 账号回调，type：0 登录 1 注册 2 找回 3 快速注册
 */
public interface YDAccountCallback {

    void onSuccess(int type, YDAccountModel account);

    void onError(int type, int code, String message);

    void onCancel();
}
