/*
 * Real-name form: the user enters a name and an ID number, and both must be non-empty. toSubmit
 * then adds the uid and userName of the saved cur_account and sends all four values as JSON
 * through mServiceProxy.submit. Views are looked up and wired directly in onCreateView rather than
 * in separate init steps.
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

import com.bravitor.account.activity.LoginSDKActivity;
import com.bravitor.account.util.PreferenceUtils;
import com.bravitor.account.util.ResUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RealNameFragment extends BaseFragment {

    private String TAG = "RealNameFragment";
    private View rootView;

    private EditText real_name;
    private EditText realname_number;
    private Button btn_confirm;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflateLayout(inflater, container, "yd_realname");

        real_name = rootView.findViewById(ResUtils.getId("real_name"));
        realname_number = rootView.findViewById(ResUtils.getId("realname_number"));
        btn_confirm = rootView.findViewById(ResUtils.getId("btn_confirm"));
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = real_name.getText().toString();
                String number = realname_number.getText().toString();
                // The name is checked before the number, and only the first empty field shows an
                // error.
                if (TextUtils.isEmpty(name)) {
                    showError(real_name, "yd_realname_please_input_name");
                } else if (TextUtils.isEmpty(number)) {
                    showError(realname_number, "yd_realname_please_input_number");
                } else {
                    toSubmit(name, number);
                }
            }
        });

        return rootView;
    }

    private void toSubmit(String name, String number) {
        try {
            // With no saved account, the default "{}" sends uid and userName as empty strings; for
            // example, a saved {"uid":"7","userName":"u"} with the inputs n and x1 sends
            // {"uid":"7","userName":"u","realName":"n","idNumber":"x1"}.
            JSONObject account = new JSONObject(PreferenceUtils.getPrefString("cur_account", "{}"));
            JSONObject json = new JSONObject();
            json.put("uid", account.optString("uid"));
            json.put("userName", account.optString("userName"));
            json.put("realName", name);
            json.put("idNumber", number);
            LoginSDKActivity.mServiceProxy.submit(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts orientation into the arguments in the same way as the other pages' factories.
     */
    public static RealNameFragment newInstance(int orientation) {
        RealNameFragment fragment = new RealNameFragment();

        Bundle args = new Bundle();

        args.putInt("orientation", orientation);

        fragment.setArguments(args);

        return fragment;
    }
}
