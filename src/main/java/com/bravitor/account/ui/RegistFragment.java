/*
 * Register page: it collects a name and a password typed twice, validates them, and sends the name
 * and password as JSON to mServiceProxy.regist. The back link calls exit(false) on
 * onLoginFragmentListener, unlike the login page's close, which passes true. onCreateView inflates
 * yd_regist before initView so that the lookups find their views.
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
import com.bravitor.account.util.ResUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistFragment extends BaseFragment {

    private String TAG = "RegistFragment";
    private View rootView;

    private TextView tv_header_back;
    private EditText username;
    private EditText password;
    private EditText password_temp;
    private Button btn_regist;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflateLayout(inflater, container, "yd_regist");

        initView();
        initEvent();

        return rootView;
    }

    public void initView() {
        tv_header_back = rootView.findViewById(ResUtils.getId("tv_header_back"));
        username = rootView.findViewById(ResUtils.getId("username"));
        password = rootView.findViewById(ResUtils.getId("password"));
        password_temp = rootView.findViewById(ResUtils.getId("password_temp"));
        btn_regist = rootView.findViewById(ResUtils.getId("btn_regist"));
    }

    public void initEvent() {
        tv_header_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoginFragmentListener.exit(false);
            }
        });

        btn_regist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = username.getText().toString();
                String passwd = password.getText().toString();
                String passwdAgain = password_temp.getText().toString();
                // Validation order is name, password, repeated password, then equality; the first
                // failing check shows its error and nothing is sent.
                if (TextUtils.isEmpty(name)) {
                    showError(username, "yd_regist_account_input_error_tip");
                } else if (TextUtils.isEmpty(passwd)) {
                    showError(password, "yd_regist_please_input_psw");
                } else if (TextUtils.isEmpty(passwdAgain)) {
                    showError(password_temp, "yd_regist_psw_input_again");
                } else if (!passwd.equals(passwdAgain)) {
                    showError(password_temp, "yd_regist_psw_input_different_from_pre");
                } else {
                    toRegist(name, passwd);
                }
            }
        });
    }

    private void toRegist(String name, String passwd) {
        try {
            // Only userName and passwd are sent; the repeated password is used just for the check
            // above.
            JSONObject json = new JSONObject();
            json.put("userName", name);
            json.put("passwd", passwd);
            LoginSDKActivity.mServiceProxy.regist(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores orientation in the arguments, like the other pages' factories.
     */
    public static RegistFragment newInstance(int orientation) {
        RegistFragment fragment = new RegistFragment();

        Bundle args = new Bundle();

        args.putInt("orientation", orientation);

        fragment.setArguments(args);

        return fragment;
    }
}
