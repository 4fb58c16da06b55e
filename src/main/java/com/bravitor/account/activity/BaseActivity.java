/*
 * Base for the SDK's activities: after the framework's onCreate it runs the subclass's three
 * abstract setup steps in a fixed order, initView, initEvent, then initData.
 */
package com.bravitor.account.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public abstract class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initEvent();
        initData();
    }

    public abstract void initView();

    public abstract void initEvent();

    public abstract void initData();
}
