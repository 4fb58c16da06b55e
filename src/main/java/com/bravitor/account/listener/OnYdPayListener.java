package com.bravitor.account.listener;

/**
 * 支付结果回调，code：200 成功 201 失败 203 取消
 */
public interface OnYdPayListener {

    void onPayResult(int code, String msg);
}
