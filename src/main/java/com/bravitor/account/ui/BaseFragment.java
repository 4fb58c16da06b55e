/*
 * Base for the pages shown inside the login window. The host must call setOnLoginFragmentListener
 * before the fragment is created, or onCreate throws. Subclasses build their view through
 * inflateLayout, which also fetches the account callback from LoginSDKActivity and stops taps
 * outside the window from closing it. Input problems are reported through showError.
 */
package com.bravitor.account.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bravitor.account.activity.LoginSDKActivity;
import com.bravitor.account.listener.OnLoginFragmentListener;
import com.bravitor.account.listener.YDAccountCallback;
import com.bravitor.account.util.MResource;
import com.bravitor.account.util.ResUtils;

import java.io.Serializable;

/**
 * 登录窗口中各页面的基类；LoginServiceProxy 将当前页面放入回传消息的 Bundle
 */
public class BaseFragment extends Fragment implements Serializable {

    /**
     * Marked transient, so Java serialization of the page leaves out the listener, the account
     * callback and the handler.
     */
    protected transient OnLoginFragmentListener onLoginFragmentListener;
    protected transient YDAccountCallback mYDAccountCallback;
    protected transient Handler mainHandler;

    public void setOnLoginFragmentListener(OnLoginFragmentListener onLoginFragmentListener) {
        this.onLoginFragmentListener = onLoginFragmentListener;
    }

    public void setMainHandler(Handler mainHandler) {
        this.mainHandler = mainHandler;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null == onLoginFragmentListener) {
            throw new RuntimeException("onLoginFragmentListener can not null");
        }
    }

    /**
     * 按名字加载页面布局，登录窗口外的点击无效
     */
    protected View inflateLayout(LayoutInflater inflater, ViewGroup container, String layoutName) {
        mYDAccountCallback = LoginSDKActivity.getLoginCallback();
        getActivity().setFinishOnTouchOutside(false);
        return inflater.inflate(MResource.getIdByName(getActivity().getApplication(), "layout", layoutName), container, false);
    }

    /**
     * 输入框提示错误，stringName 为字符串资源名
     */
    protected void showError(EditText editText, String stringName) {
        // Resolves the string resource by name through ResUtils, shows the error on the field and
        // moves focus there, so the user lands on the field that failed.
        editText.setError(getString(ResUtils.getString(stringName)));
        editText.requestFocus();
    }
}
