/*
 * Single-method callback that is handed a YDAccountModel when the account is switched.
 */
package com.bravitor.account.listener;

/**
 * 切换账号回调，account 为切换前的账号
 */
public interface YDAccountSwitchCallback {

    void callback(YDAccountModel account);
}
