/*
 * Shows the phone-binding screen of the account flow, where each of two buttons hands work to the
 * host through the inherited mainHandler and then finishes the host activity. Unbinding sends
 * CLOSE_WEB_VIEW, while binding builds a user-center URL from the stored account and app
 * credentials and sends it with OPEN_WEB_VIEW. A listener must be set through
 * setOnLoginFragmentListener before the fragment is created.
 */
package com.bravitor.account.ui;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravitor.account.activity.AppConfig;
import com.bravitor.account.activity.LoginSDKActivity;
import com.bravitor.account.listener.OnLoginFragmentListener;
import com.bravitor.account.util.AccountUtils;
import com.bravitor.account.util.MResource;
import com.bravitor.account.util.PreferenceUtils;
import com.bravitor.account.util.ResUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BindingPhoneFragment extends BaseFragment {
    private String TAG = "BindingPhoneFragment";
    private TextView tv_header_back;
    private View rootView;
    private Button btn_unbinding,btn_binding;

    /**
     * Must be called before onCreate, which throws while onLoginFragmentListener, a field from
     * BaseFragment, is still null.
     */
    public void setOnLoginFragmentListener(OnLoginFragmentListener mOnLoginFragmentListener){
        this.onLoginFragmentListener = mOnLoginFragmentListener;
    }
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(null==onLoginFragmentListener){
            throw  new RuntimeException("onLoginFragmentListener can not null");
        }
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mYDAccountCallback is not declared here; it is refreshed from LoginSDKActivity each time
        // the view is created.
        mYDAccountCallback = LoginSDKActivity.getLoginCallback();
        getArguments();
        // The layout id is looked up by name at run time, so yd_binding_phone must exist in the
        // host application's resources.
        rootView = inflater.inflate(MResource.getIdByName(getActivity().getApplication(),"layout","yd_binding_phone"), container, false);
        // initEvent dereferences the views found by initView, so this order must hold.
        initView();
        initEvent();
        return rootView;
    }

    public void initView() {
        tv_header_back = (TextView) rootView.findViewById(ResUtils.getId("tv_header_back"));
        btn_unbinding = (Button) rootView.findViewById(ResUtils.getId("btn_unbinding"));
        btn_binding = (Button) rootView.findViewById(ResUtils.getId("btn_binding"));
    }

    public void initEvent() {
        tv_header_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        btn_unbinding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The click is ignored when the fragment is detached; otherwise CLOSE_WEB_VIEW is
                // sent before the host activity finishes.
                if (getActivity() != null){
                    mainHandler.sendEmptyMessage(AppConfig.CLOSE_WEB_VIEW);
                    getActivity().finish();
                }
            }
        });
        btn_binding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Message activityMsg = new Message();
                    Bundle b = new Bundle();
                    // With the "{}" default, a device with no stored account yields an empty
                    // userName instead of a JSONException.
                    String userInfoJson = PreferenceUtils.getPrefString("cur_account", "{}");
                    String userName = new JSONObject(userInfoJson).optString("userName");
                    boolean isAutoLogin = PreferenceUtils.getPrefBoolean("auto_logined", false);

                    // Only userName is percent-encoded (for example "a b" becomes "a%20b"); appID
                    // and openKey go in as returned, autoLogin is 1 or 0, and page=Bindtel sets
                    // this URL apart from the one FloatView opens.
                    String url = String.format("https://usercenter.example/center/v4/index.html?userName=%s&appID=%s&platform=android&autoLogin=%d&openKey=%s&page=Bindtel", Uri.encode(userName), AccountUtils.getAPPID(), isAutoLogin ? 1 : 0, AccountUtils.getOpenKey());
                    b.putString("url", url);
                    activityMsg.setData(b);
                    // OPEN_WEB_VIEW with a "url" entry in the data bundle is the same message
                    // FloatView.openUserCenter sends.
                    activityMsg.what = AppConfig.OPEN_WEB_VIEW;
                    mainHandler.sendMessage(activityMsg);
                    getActivity().finish();
                } catch (JSONException je) {
                    // Reached only when the stored account string is not valid JSON; nothing is
                    // sent and the activity stays open.
                    je.printStackTrace();
                }
            }
        });

    }

    /**
     * Stores the orientation under the "orientation" argument key; a listener still has to be set
     * before the fragment is created.
     */
    public static BindingPhoneFragment newInstance(int orientation) {
        BindingPhoneFragment fragment = new BindingPhoneFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("orientation",orientation);
        fragment.setArguments(bundle);
        return fragment;
    }
}
