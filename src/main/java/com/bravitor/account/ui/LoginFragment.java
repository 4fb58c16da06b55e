/*
 * Login page of the login window: it checks that name and password are filled in and sends them as
 * JSON to LoginSDKActivity.mServiceProxy.login. The other links open the register, retrieve or
 * verification page through onLoginFragmentListener, passing the orientation argument on. Close
 * exits the whole window. On creation it fills the fields from the saved cur_account and, when
 * auto_logined is set and both values are present, logs in at once. Build it with newInstance so
 * that getArguments holds orientation.
 */
package com.bravitor.account.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bravitor.account.activity.LoginSDKActivity;
import com.bravitor.account.util.PreferenceUtils;
import com.bravitor.account.util.ResUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends BaseFragment {

    private String TAG = "LoginFragment";
    private View rootView;

    private EditText username;
    private EditText password;
    private Button btn_login;
    private Button quick_register;
    private TextView register;
    private TextView retrieve_password;
    private TextView yd_verification;
    private TextView btn_close;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before initView, which looks its views up in rootView.
        rootView = inflateLayout(inflater, container, "yd_login");

        initView();
        initEvent();
        initAccount();

        return rootView;
    }

    public void initView() {
        username = rootView.findViewById(ResUtils.getId("username"));
        password = rootView.findViewById(ResUtils.getId("password"));
        btn_login = rootView.findViewById(ResUtils.getId("btn_login"));
        quick_register = rootView.findViewById(ResUtils.getId("quick_register"));
        register = rootView.findViewById(ResUtils.getId("register"));
        retrieve_password = rootView.findViewById(ResUtils.getId("retrieve_password"));
        yd_verification = rootView.findViewById(ResUtils.getId("yd_verification"));
        btn_close = rootView.findViewById(ResUtils.getId("btn_close"));
    }

    public void initEvent() {
        // Read once and captured by the listeners below; getArguments is non-null only when the
        // page was built through newInstance, and a missing key reads as 0.
        final int orientation = getArguments().getInt("orientation");

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = username.getText().toString();
                String passwd = password.getText().toString();
                // Checks run in order and stop at the first empty field; whitespace-only input is
                // not empty and passes.
                if (TextUtils.isEmpty(name)) {
                    showError(username, "yd_login_please_input_account");
                } else if (TextUtils.isEmpty(passwd)) {
                    showError(password, "yd_login_please_input_psw");
                } else {
                    toLogin(name, passwd);
                }
            }
        });

        quick_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //等待服务端返回后由 enableQuickLogin 恢复
                quick_register.setEnabled(false);
                // The request body is an empty JSON object.
                LoginSDKActivity.mServiceProxy.quickRegister("{}");
            }
        });

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoginFragmentListener.startFragment(RegistFragment.newInstance(orientation));
            }
        });

        retrieve_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoginFragmentListener.startFragment(RetrieveFragment.newInstance(orientation));
            }
        });

        yd_verification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoginFragmentListener.startFragment(VerificationFragment.newInstance(orientation));
            }
        });

        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes true, while the back links on the register and retrieve pages pass false.
                onLoginFragmentListener.exit(true);
            }
        });
    }

    /**
     * 填入当前账号；开启了自动登录时直接登录
     */
    private void initAccount() {
        try {
            // With no saved account, the default "{}" and optString give empty strings, so the
            // fields stay blank and auto login is skipped; malformed JSON is caught below, which
            // also skips auto login.
            JSONObject account = new JSONObject(PreferenceUtils.getPrefString("cur_account", "{}"));
            String name = account.optString("userName");
            String passwd = account.optString("passwd");
            username.setText(name);
            password.setText(passwd);
            if (PreferenceUtils.getPrefBoolean("auto_logined", false)
                    && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(passwd)) {
                // Set only on this automatic path, before the request goes out; a tapped login
                // leaves it untouched.
                PreferenceUtils.setPrefBoolean("auto_logining", true);
                toLogin(name, passwd);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void toLogin(String name, String passwd) {
        try {
            JSONObject json = new JSONObject();
            json.put("userName", name);
            json.put("passwd", passwd);
            LoginSDKActivity.mServiceProxy.login(json.toString(), "login");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Before onCreateView has run, quick_register is still null, so a call then does nothing.
     */
    public void enableQuickLogin() {
        if (quick_register != null) {
            quick_register.setEnabled(true);
        }
    }

    /**
     * Stores orientation in the arguments, where initEvent reads it.
     */
    public static LoginFragment newInstance(int orientation) {
        LoginFragment fragment = new LoginFragment();

        Bundle args = new Bundle();

        args.putInt("orientation", orientation);

        fragment.setArguments(args);

        return fragment;
    }
}
