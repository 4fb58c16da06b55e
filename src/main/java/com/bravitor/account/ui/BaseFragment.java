package com.bravitor.account.ui;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.bravitor.account.listener.OnLoginFragmentListener;
import com.bravitor.account.listener.YDAccountCallback;
import com.bravitor.account.util.ResUtils;

import java.io.Serializable;

/**
 * 登录窗口中各页面的基类；LoginServiceProxy 将当前页面放入回传消息的 Bundle
 */
public class BaseFragment extends Fragment implements Serializable {

    protected transient OnLoginFragmentListener onLoginFragmentListener;
    protected transient YDAccountCallback mYDAccountCallback;
    protected transient Handler mainHandler;

    public void setMainHandler(Handler mainHandler) {
        this.mainHandler = mainHandler;
    }

    /**
     * 输入框提示错误，stringName 为字符串资源名
     */
    protected void showError(EditText editText, String stringName) {
        editText.setError(getString(ResUtils.getString(stringName)));
        editText.requestFocus();
    }
}
