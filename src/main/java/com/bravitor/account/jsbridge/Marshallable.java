package com.bravitor.account.jsbridge;

/**
 * 交给页面的参数，marshall 返回一个 JavaScript 表达式
 */
public interface Marshallable {

    String marshall();
}
