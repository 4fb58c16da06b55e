/*
 * Key names for the stored current account, account map and login flags. CUR_ACCOUNT and
 * LOGINSTATUS hold the same strings as PreferenceUtils' own constants, so either set reads and
 * writes the same entries.
 */
package com.bravitor.account.util;

public class PreferenceConstants {
    public static final String CUR_ACCOUNT = "cur_account";
    public static final String ACCOUNT_LIST = "account_password";
    public static final String GAME_USERID = "bind_game_info";
    public static final String AUTO_LOGINED = "auto_logined";
    public static final String AUTO_LOGINING = "auto_logining";
    public static final String IS_QUICK_REGISTER = "is_quick_register";
    public static final String LOGINSTATUS = "login_status";
    public static final String LOGIN_DATE = "ydaccount_login_date";
}
