/*
 * Password-reset page: the user requests a verification code for a phone number, then submits the
 * phone number, the code and a new password. Tapping the code button validates the number with
 * RegularUtils.isMobile and hands codeTimerHandler to mServiceProxy.getCode. When that handler
 * receives a successful JsonResult, a 60-second countdown disables the button, shows the seconds
 * left and re-enables it at the end; a failure shows a toast with the server's message instead.
 * The confirm button validates every field and sends the values through retrieve.
 */
package com.bravitor.account.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bravitor.account.activity.LoginSDKActivity;
import com.bravitor.account.net.JsonResult;
import com.bravitor.account.util.RegularUtils;
import com.bravitor.account.util.ResUtils;
import com.bravitor.account.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RetrieveFragment extends BaseFragment {

    private String TAG = "RetrieveFragment";
    private View rootView;

    private TextView tv_header_back;
    private EditText phone;
    private EditText verifyCode;
    private Button btn_code;
    private EditText password;
    private EditText password_temp;
    private Button btn_confirm;

    private CountDownTimer timeCount;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflateLayout(inflater, container, "yd_retrieve");

        initView();
        initEvent();

        return rootView;
    }

    public void initView() {
        tv_header_back = rootView.findViewById(ResUtils.getId("tv_header_back"));
        phone = rootView.findViewById(ResUtils.getId("phone"));
        verifyCode = rootView.findViewById(ResUtils.getId("verifyCode"));
        btn_code = rootView.findViewById(ResUtils.getId("btn_code"));
        password = rootView.findViewById(ResUtils.getId("password"));
        password_temp = rootView.findViewById(ResUtils.getId("password_temp"));
        btn_confirm = rootView.findViewById(ResUtils.getId("btn_confirm"));
    }

    public void initEvent() {
        tv_header_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoginFragmentListener.exit(false);
            }
        });
        // Counts 60000 ms in 1000 ms steps; it is started only by codeTimerHandler on success, so
        // a rejected request leaves the button enabled.
        timeCount = new TimeCount(60000, 1000);

        btn_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tel = phone.getText().toString();
                // The empty check comes first so that a blank number gets its own message,
                // separate from a malformed one.
                if (TextUtils.isEmpty(tel)) {
                    showError(phone, "yd_retrieve_phone_num_can_not_be_null");
                } else if (!RegularUtils.isMobile(tel)) {
                    showError(phone, "yd_retrieve_phone_format_is_illegal");
                } else {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("tel", tel);
                        LoginSDKActivity.mServiceProxy.getCode(json.toString(), codeTimerHandler);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tel = phone.getText().toString();
                String code = verifyCode.getText().toString();
                String passwd = password.getText().toString();
                String passwdAgain = password_temp.getText().toString();
                // Confirm uses a single isMobile check, with its own message, then checks the
                // remaining fields in order and stops at the first failure.
                if (!RegularUtils.isMobile(tel)) {
                    showError(phone, "yd_retrieve_please_input_legal_phone_number");
                } else if (TextUtils.isEmpty(code)) {
                    showError(verifyCode, "yd_retrieve_retrieve_code");
                } else if (TextUtils.isEmpty(passwd)) {
                    showError(password, "yd_retrieve_please_input_psw");
                } else if (TextUtils.isEmpty(passwdAgain)) {
                    showError(password_temp, "yd_retrieve_psw_input_again");
                } else if (!passwd.equals(passwdAgain)) {
                    showError(password_temp, "yd_retrieve_psw_input_different_from_pre");
                } else {
                    toRetrieve(tel, code, passwd);
                }
            }
        });
    }

    private void toRetrieve(String tel, String code, String passwd) {
        try {
            JSONObject json = new JSONObject();
            json.put("tel", tel);
            json.put("verifyCode", code);
            // The repeated password is not sent; it is used only for the equality check.
            json.put("passwd", passwd);
            LoginSDKActivity.mServiceProxy.retrieve(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static RetrieveFragment newInstance(int orientation) {
        RetrieveFragment fragment = new RetrieveFragment();

        Bundle args = new Bundle();

        args.putInt("orientation", orientation);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Inner (non-static) class so that it can reach btn_code and the fragment's getString.
     */
    class TimeCount extends CountDownTimer {

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            btn_code.setText(getString(ResUtils.getString("yd_retrieve_send_business_code")));
            btn_code.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Disabled on every tick, so the button stays off for the whole countdown.
            btn_code.setEnabled(false);
            // Whole seconds by truncation: 59400 ms left shows 59 followed by the seconds text.
            btn_code.setText(millisUntilFinished / 1000 + getString(ResUtils.getString("yd_retrieve_str_second")));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != timeCount) {
            // Stops further onTick and onFinish calls, which would otherwise touch btn_code after
            // the page is destroyed.
            timeCount.cancel();
        }
    }

    /**
     * Created without a Looper argument, so it is bound to the Looper of the thread that
     * constructs the fragment and handles messages there.
     */
    @SuppressLint("HandlerLeak")
    private Handler codeTimerHandler = new Handler() {
        public void handleMessage(Message msg) {
            Object o = msg.obj;
            // Messages whose obj is not a JsonResult are ignored, as are results that arrive after
            // the page has left its activity.
            if (o instanceof JsonResult && getActivity() != null) {
                JsonResult jsonResult = (JsonResult) o;
                if (jsonResult.isSuccess()) {
                    timeCount.start();
                } else {
                    String fail_get_business_code = getString(ResUtils.getString("yd_retrieve_fail_to_get_business_code"));
                    // Joins the localized prefix, a full-width colon and the server's message.
                    ToastUtils.showShort(getActivity(), fail_get_business_code + "：" + jsonResult.getMessage());
                }
            }
        }
    };
}
