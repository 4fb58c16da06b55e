/*
 * Collects a phone number and a verification code, checks them locally, and sends signed requests
 * through LoginSDKActivity's shared service proxy: one asks for a code, the other registers with
 * it. A listener must be set before onCreate, which throws without one; the back control reports
 * exit through it. A 60-second CountDownTimer disables the request button and shows the seconds
 * left, and onDestroy cancels it. Each request body is a parameter string built from a map,
 * followed by a URL-encoded signature computed over that same string with the open key.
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
import com.bravitor.account.listener.OnLoginFragmentListener;
import com.bravitor.account.net.JsonResult;
import com.bravitor.account.net.SignUtils;
import com.bravitor.account.util.AccountUtils;
import com.bravitor.account.util.MResource;
import com.bravitor.account.util.MutilChannelPackageUtils;
import com.bravitor.account.util.PackageUtils;
import com.bravitor.account.util.RegularUtils;
import com.bravitor.account.util.ResUtils;
import com.bravitor.account.util.ToastUtils;

import java.net.URLEncoder;
import java.util.HashMap;

public class VerificationFragment extends BaseFragment {

    private String TAG = "VerificationFragment";
    private View rootView;

    private TextView tv_header_back;

    private EditText tel_num;
    private Button btn_get_verifi;

    private EditText verifi_number;
    private Button btn_login;

    private String mtel;
    private String mVerifi;

    private CountDownTimer timeCount;

    public void setOnLoginFragmentListener(OnLoginFragmentListener onLoginFragmentListener) {
        this.onLoginFragmentListener = onLoginFragmentListener;

    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fails at creation rather than later, when the back control calls the listener.
        if (null == onLoginFragmentListener) {
            throw new RuntimeException("onLoginFragmentListener can not null");
        }


    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mYDAccountCallback = LoginSDKActivity.getLoginCallback();
        this.getActivity().setFinishOnTouchOutside(false); //设置dialog外touch无效

        getArguments();

        // The layout is looked up by name at runtime rather than through a generated R field.
        rootView = inflater.inflate(MResource.getIdByName(getActivity().getApplication(), "layout", "yd_verification"), container, false);

        initView();
        initEvent();

        return rootView;
    }


    public void initView() {
        tv_header_back = rootView.findViewById(ResUtils.getId("tv_header_back"));
        tel_num = rootView.findViewById(ResUtils.getId("tel_num"));
        verifi_number = rootView.findViewById(ResUtils.getId("verifi_number"));
        btn_get_verifi = rootView.findViewById(ResUtils.getId("btn_get_verifi"));
        btn_login = rootView.findViewById(ResUtils.getId("btn_login"));
    }


    public void initEvent() {
        tv_header_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoginFragmentListener.exit(false);
            }
        });
        // 60000 ms in total with a tick every 1000 ms, so the button counts down about sixty times
        // before onFinish re-enables it.
        timeCount = new TimeCount(60000, 1000);

        btn_get_verifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty number shows the not-null message, a non-empty number that fails
                // RegularUtils.isMobile shows the format message, and only a valid number starts
                // the countdown and sends the request.
                mtel = tel_num.getText().toString();
                if (TextUtils.isEmpty(mtel)) {
                    String cannot_state = getActivity().getApplicationContext()
                            .getResources().getString(ResUtils
                                    .getString("yd_retrieve_phone_num_can_not_be_null"));

                    tel_num.setError(cannot_state);
                    tel_num.requestFocus();
                } else if (!TextUtils.isEmpty(mtel) && !RegularUtils.isMobile(mtel)) {
                    String error_state = getActivity().getApplicationContext()
                            .getResources().getString(ResUtils
                                    .getString("yd_retrieve_phone_format_is_illegal"));
                    tel_num.setError(error_state);
                    tel_num.requestFocus();

                } else {
                    // The countdown starts before the request is sent, so the button is disabled
                    // whatever the server answers.
                    timeCount.start();
                    toGetVerifyCode(mtel);
                    if (null != timeCount) {
                        timeCount.start();
                    }

                }
            }
        });


        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mtel = tel_num.getText().toString();
                mVerifi = verifi_number.getText().toString();

                // Empty and malformed numbers share one message; the code is only checked for
                // being non-empty before registration is sent.
                if (TextUtils.isEmpty(mtel) || !RegularUtils.isMobile(mtel)) {
                    String error_input_state = getActivity().getApplicationContext().getResources().getString(ResUtils
                            .getString("yd_retrieve_please_input_legal_phone_number"));
                    tel_num.setError(error_input_state);
                    tel_num.requestFocus();
                } else if (TextUtils.isEmpty(mVerifi)) {
                    String cannotEmptyVerifi = getActivity().getApplicationContext()
                            .getResources().getString(ResUtils
                                    .getString("yd_retrieve_please_input_psw"));

                    verifi_number.setError(cannotEmptyVerifi);
                    verifi_number.requestFocus();
                } else {
                    toRigist(mVerifi, mtel);
                }
            }
        });
    }


    /**
     * Stores the orientation under the orientation key in the fragment's argument bundle.
     */
    public static VerificationFragment newInstance(int orientation) {
        VerificationFragment fragment = new VerificationFragment();

        Bundle args = new Bundle();

        args.putInt("orientation", orientation);

        fragment.setArguments(args);

        return fragment;
    }


    /**
     * Drives the request button's label and enabled state while the countdown runs.
     */
    class TimeCount extends CountDownTimer {

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {

            String str_send = getActivity().getApplicationContext().
                    getResources().getString(ResUtils.getString("yd_retrieve_send_business_code"));
            btn_get_verifi.setText(str_send);
            btn_get_verifi.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            btn_get_verifi.setEnabled(false);
            String str_sec = getActivity().getApplicationContext().
                    getResources().getString(ResUtils.getString("yd_retrieve_str_second"));

            // Integer division truncates, so 45999 ms left shows as 45 followed by the localized
            // seconds text.
            btn_get_verifi.setText(millisUntilFinished / 1000 + str_sec);
        }
    }


    /**
     * The same unchanged map is turned into a string twice, so the signed text and the sent
     * parameters match. If building throws, the exception is printed and the empty content is
     * still passed to telRigist.
     */
    private void toRigist(String code, String tel) {
        String content = "";
        HashMap<String, Object> map = new HashMap<String, Object>();
        try {
            map.put("appID", AccountUtils.getAPPID());
            map.put("verifyCode", code);
            map.put("tel", tel);
            map.put("ext", PackageUtils.buildExt(getActivity()));
            map.put("channelId", MutilChannelPackageUtils.getChannelFromMeta(getActivity()));
            // The signature comes from SignUtils.getSign16 over the parameter string and the open
            // key, and is URL-encoded before being appended as the sign parameter.
            String mSign = URLEncoder.encode(SignUtils.getSign16(PackageUtils.mapToString(map), AccountUtils.getOpenKey()));
            content = PackageUtils.mapToString(map) + "&sign=" + mSign;

        } catch (Exception e) {
            e.printStackTrace();
        }
        LoginSDKActivity.mServiceProxy.telRigist(content);
    }


    /**
     * Builds a smaller signed body with appID, tel and codeType, in the same way as toRigist, and
     * sends it through getVerifi.
     */
    private void toGetVerifyCode(String tel) {
        String content = "";
        HashMap<String, Object> map = new HashMap<String, Object>();
        try {
            map.put("appID", AccountUtils.getAPPID());
            map.put("tel", tel);
            map.put("codeType", 4);
            String mSign = URLEncoder.encode(SignUtils.getSign16(PackageUtils.mapToString(map), AccountUtils.getOpenKey()));
            content = PackageUtils.mapToString(map) + "&sign=" + mSign;

        } catch (Exception e) {
            e.printStackTrace();
        }
        LoginSDKActivity.mServiceProxy.getVerifi(content);
    }


    /**
     * Cancelling stops pending ticks from touching the button after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != timeCount) {
            timeCount.cancel();
        }
    }

    /**
     * Handles only JsonResult messages. On success it starts the countdown; on failure it shows a
     * toast with the localized failure text and the server message.
     */
    @SuppressLint("HandlerLeak")
    private Handler codeTimerHandler = new Handler() {
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            Object o = msg.obj;
            if (o instanceof JsonResult) {
                JsonResult jsonResult = (JsonResult) o;
                if (jsonResult.isSuccess()) {
                    if (null != timeCount) {
                        timeCount.start();
                    }
                } else {

                    String fail_get_business_code = getActivity().getApplicationContext()
                            .getResources().getString(ResUtils
                                    .getString("yd_retrieve_fail_to_get_business_code"));

                    String total_str = fail_get_business_code + "：" + jsonResult.getMessage();

                    ToastUtils.showShort(getActivity(), total_str);
                }
            }
        }
    };

}
