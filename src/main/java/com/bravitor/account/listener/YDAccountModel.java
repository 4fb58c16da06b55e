/*
 * Holds one account's uid, name, password and phone number as public strings that start as empty
 * strings, so a getter returns "" rather than null until a value is set, unless a constructor or
 * setter stores null.
 */
package com.bravitor.account.listener;

public class YDAccountModel {
    /**
     * 游点账号uid
     */
    public String uid = "";

    /**
     * 游点账号名
     */
    public String accountName = "";

    /**
     * 游点账号密码
     */
    public String password = "";

    /**
     * 手机号
     */
    public String phoneNumber = "";

    /**
     * Keeps all four empty-string defaults, so callers can fill fields one by one through the
     * setters.
     */
    public YDAccountModel() {

    }

    /**
     * Leaves uid as "", for building an account before any uid exists.
     */
    public YDAccountModel(String accountName, String password, String phoneNumber) {
        this.accountName = accountName;
        this.password = password;
        this.phoneNumber = phoneNumber;
    }

    public YDAccountModel(String uid, String accountName, String password, String phoneNumber) {
        this.uid = uid;
        this.accountName = accountName;
        this.password = password;
        this.phoneNumber = phoneNumber;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAccountName() {
        return this.accountName;
    }

    public String getPassword() {
        return this.password;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public String getUid() {
        return this.uid;
    }

    @Override
    public String toString() {
        // The text has no comma between the uid part and accountName, so anything parsing this
        // output must not split on commas alone.
        return "YDAccountModel{" +
                "uid ='" + uid + "'" +
                "accountName='" + accountName + '\'' +
                ", password='" + password + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                '}';
    }
}
