/*
 * Runs a checkout page for one order. It reads the order fields from the launch Intent and asks
 * the server for the confirmed amount and the list of pay channels. Only when that answer arrives
 * does initView build the pay list, which preselects pay code W. Pressing pay submits the order
 * and, depending on the server's wapOrApp and payWay, opens YdWebPayActivity or a deep-link
 * intent. Returns come back through onActivityResult, a local broadcast or a server order query
 * via queryHandler, and each becomes a status string in sendCallbackMessage that mHandler turns
 * into a YdPay.onPayResult code. The static dialog, dialogHandler, ctx and queryHandler are set in
 * onCreate and shared with the static dialog handler.
 */
package com.bravitor.account.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dataeye.tracking.sdk.trackingAPI.DCTrackingPoint;
import com.ss.android.common.lib.EventUtils;
import com.bravitor.account.net.HttpResponseHandler;
import com.bravitor.account.net.YdPayHttpUsage;
import com.bravitor.account.util.AmountUtils;
import com.bravitor.account.util.PayResult;
import com.bravitor.account.util.ResUtils;
import com.bravitor.account.util.YDLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each pay attempt started here uses one of the REQ_ codes below as its request code, and
 * onActivityResult and codeToPayWayName compare them only by equality.
 */
public class YdCheckoutActivity extends Activity implements View.OnClickListener {
    private final static int REQ_AGREE = 1;// 同意协议
    private final static int REQ_PAY_ZFB = 2;// 支付宝支付
    private final static int REQ_PAY_WX = 4;// 微信支付
    private final static int REQ_PAY_QQ = 8; // QQ钱包支付
    private final static int REQ_PAY_CUP = 16; // 银联支付
    /**
     * codeToPayWayName gives this code, REQ_PAY_WX_GL and REQ_AGREE an empty name, because it only
     * maps ZFB, WX, QQ and CUP.
     */
    private final static int REQ_PAY_WX_NATIVE_ACTIVITY = 32; // 微信Native支付
    private final static int REQ_PAY_WX_GL = 64; // GLWX渠道的微信支付

    /**
     * This is the only msg.what value that mHandler acts on; every result map from
     * sendCallbackMessage is tagged with it.
     */
    private static final int SDK_PAY_FLAG = 1;// 支付结果消息

    /**
     * These statics are shared with the static initDialogHandler. Each onCreate reassigns them,
     * and onDestroy nulls the dialog and dialogHandler.
     */
    private static ProgressDialog dialog = null;
    private static Handler dialogHandler = null;// 用于对话框的handler
    private static Context ctx = null;
    private static Handler queryHandler = null;

    /**
     * Stays null until the channel list has loaded and initView runs.
     */
    private MyAdapter adapter;

    /*
     * 支付宝APP支付（暂不处理）
     */
    public void doAliPayV2(String orderInfo) {
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        YdPay.getInstance().onPayResult(200, resultInfo);
                        finish();
                    } else if (TextUtils.equals(resultStatus, "6001")) {
                        // "支付取消"，
                        YdPay.getInstance().onPayResult(203, resultInfo);
                    } else {
                        // 支付失败
                        YdPay.getInstance().onPayResult(201, resultInfo);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * 标题
     */
    private TextView titleTv;

    /**
     * 支付按钮
     */
    private Button payButton;

    /**
     * 价格，单位为分
     */
    private int price = 0;
    /**
     * price is in fen. It starts from the launch Intent, is replaced by the server's amount in
     * getAllChannelListener, and is later sent to submitOrder and copied into every result JSON.
     */
    private TextView priceTv;
    /**
     * 用户ID
     */
    private String userId;
    /**
     * 订单名
     */
    private String orderName;
    private TextView orderNameTv;
    /**
     * 支付协议入口
     */
    private TextView noticeTv;
    /**
     * 支付渠道列表（JSON）
     */
    private String channel;

    /**
     * 选中的支付方式代码
     */
    private String pcode;

    /**
     * Required launch field. It is sent to getAllPayWay and submitOrder and is copied into the
     * result JSON.
     */
    private String productNo;

    /**
     * Required launch field. It is also the key for orderResultQuery when the server is asked for
     * the final status.
     */
    private String orderId;
    /**
     * 支付方式列表
     */
    private ListView paylist;

    // 用户额外信息
    private String userpara;

    private long lastClickTime = 0;

    /**
     * 初始化支付页
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        // The package name must be set before any ResUtils lookup below, because every layout, id
        // and string here is resolved through ResUtils.
        ResUtils.setPkgName(this, "com.bravitor.pay");
        // Kept in a static field so the static dialogHandler and the listener Toasts can reach
        // this Activity.
        ctx = this;

        // 检查SDK是否已经初始化
        if (!YdPay.checkSdkInit()) {
            Toast.makeText(this, ResUtils.getString("ydpay_launch_checkout_failure_init_notice"), Toast.LENGTH_SHORT).show();
            finish();
        }
        // checkExtra also fills orderId, orderName, userId, productNo, price and userpara, which
        // the request below relies on.
        boolean checked = checkExtra();
        if (!checked) {
            Toast.makeText(this, ResUtils.getString("ydpay_launch_checkout_failure_param_notice"), Toast.LENGTH_SHORT).show();
            finish();
        }

        setContentView(ResUtils.getLayout("yd_pay"));

        // dialog and both handlers must exist before getAllPayWay, because the listener's onStart
        // posts a "show" message to dialogHandler.
        dialog = new ProgressDialog(ctx);

        initDialogHandler();
        initResultQueryHandler();

        Log.e("hz", "getAllPayWay");
        try {
            // The request runs asynchronously. Its answer lands in getAllChannelListener, which
            // fills channel and only then calls initView, so no list or pay button is wired before
            // a successful answer.
            YdPayHttpUsage.getAllPayWay(YdPay.APPID, productNo, price, YdPay.DEVELOPER_KEY, getAllChannelListener);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bravitor.account.activity.YdCheckoutActivity.action");
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so it only accepts
        // broadcasts sent from within this app. Older versions use the two-argument form, which
        // has no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(payResultBroadcastReciver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(payResultBroadcastReciver, intentFilter);
        }
    }

    /**
     * 全屏显示
     */
    private void setFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * 初始化视图
     */
    private void initView() {
        // Runs from getAllChannelListener.onSuccess after price and channel have been set from the
        // server answer.
        titleTv = (TextView) findViewById(ResUtils.getId("title_text"));
        payButton = (Button) findViewById(ResUtils.getId("pay_button"));
        // 使用应用配置的支付标题
        if (YdPay.PAY_TITLE != null && !YdPay.PAY_TITLE.equals("")) {
            titleTv.setText(YdPay.PAY_TITLE);
        } else {
            titleTv.setText("精品支付");
        }

        // 显示价格
        priceTv = (TextView) findViewById(ResUtils.getId("activity_user_order_info_price"));
        try {
            // ResUtils.getString returns a resource id, which getString resolves here. If the
            // fen-to-yuan conversion throws, the fallback notice is shown instead of a price.
            String priceStr = AmountUtils.changeF2Y(Long.valueOf(price));
            priceTv.setText(priceStr + getString(ResUtils.getString("ydpay_rmb_unit")));
        } catch (Exception e) {
            priceTv.setText(ResUtils.getString("ydpay_rmb_exception_notice"));
        }

        // 显示订单名
        orderNameTv = (TextView) findViewById(ResUtils.getId("activity_user_order_info_name"));
        orderNameTv.setText("" + orderName);

        // 支付协议入口
        noticeTv = (TextView) findViewById(ResUtils.getId("activity_user_order_info_notice"));
        noticeTv.setOnClickListener(this);

        // Each row in the channel JSON is an object with "pcode" and "name".
        JSONArray data = buildData();

        paylist = (ListView) findViewById(ResUtils.getId("pay_list"));
        adapter = new MyAdapter(this, data);
        paylist.setAdapter(adapter);

        paylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clears every row and then marks the tapped one, so only one checkbox is shown
                // checked. SparseBooleanArray.append overwrites a key that already exists, so no
                // duplicates build up.
                for (int i = 0; i < adapter.stateCheckedMap.size(); i++) {
                    adapter.stateCheckedMap.append(i, false);
                }
                adapter.stateCheckedMap.append(position, true);
                try {
                    JSONObject obj = adapter.adata.getJSONObject(position);
                    // The tapped row's code becomes the pcode sent on the next pay click. If the
                    // row has no pcode, the previous choice stays.
                    pcode = obj.getString("pcode");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Redraws the rows so that getView applies the new checkbox states.
                adapter.notifyDataSetChanged();
            }
        });

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Sends the current pcode, which is the default W row or the last tapped row,
                    // and the price in fen as a string. The response is handled by
                    // submitOrderHandler.
                    YdPayHttpUsage.submitOrder(YdPay.APPID, YdPay.DEVELOPER_KEY, orderId, userId, productNo, price + "", pcode, userpara, submitOrderHandler);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /*
     * 根据支付方式代码选择图标
     */
    private int selectImage(String pcode) {
        // Matches the code case-insensitively, so "w" and "W" get the same icon. An unknown code
        // returns -1, which getView treats as an error for that row.
        int imgRes = -1;
        if (pcode.equalsIgnoreCase("Z")) {
            imgRes = ResUtils.getDrawable("ydpay_alipay");
        } else if (pcode.equalsIgnoreCase("W")) {
            imgRes = ResUtils.getDrawable("ydpay_wechatpay");
        } else if (pcode.equalsIgnoreCase("U")) {
            imgRes = ResUtils.getDrawable("ydpay_app");
        } else if (pcode.equalsIgnoreCase("B")) {
            imgRes = ResUtils.getDrawable("ydpay_bankpay");
        } else if (pcode.equalsIgnoreCase("Q")) {
            imgRes = ResUtils.getDrawable("ydpay_qqpay");
        } else if (pcode.equalsIgnoreCase("C")) {
            imgRes = ResUtils.getDrawable("ydpay_czkpay");
        }
        return imgRes;
    }

    /**
     * 将渠道内容解析为JSONArray，失败返回null
     */
    private JSONArray buildData() {
        // Returns null on malformed channel text instead of throwing.
        JSONArray array = null;
        try {
            array = new JSONArray(channel);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return array;
    }

    /**
     * 支付方式列表适配器
     */
    public class MyAdapter extends BaseAdapter {
        /**
         * The parsed channel rows. getCount, getView and the item click all read rows straight
         * from here, because getItem returns null.
         */
        JSONArray adata = null;

        public class ViewHolder {
            public ImageView imgTv;
            public TextView nameTv;
            public String payNum;
            public CheckBox checkBox;
        }

        ViewHolder holder;
        private Context mContext;
        private boolean isShowCheckBox = false;
        /**
         * Checked state keyed by row position. The checkbox view only mirrors this map and is
         * reset from it on every getView.
         */
        private SparseBooleanArray stateCheckedMap = new SparseBooleanArray()/* 用来存储 CheckBox的选中状态 */;

        /**
         * Checks every row whose pcode is exactly "W" and writes that code into the Activity's
         * pcode. If no row has W, pcode stays null until the user taps a row.
         */
        public MyAdapter(Context context, JSONArray pdata) {
            this.adata = pdata;
            mContext = context;
            for (int i = 0; i < adata.length(); i++) {
                try {
                    String ppcode = adata.getJSONObject(i).getString("pcode");
                    // 默认选中微信支付
                    if (ppcode.equals("W")) {
                        pcode = ppcode;
                        stateCheckedMap.append(i, true);
                    } else {
                        stateCheckedMap.append(i, false);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getCount() {
            return adata.length();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // Rows are recycled through the view tag. The child views are looked up again on every
            // call anyway, so a reused holder always points at the current row's views.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(mContext, ResUtils.getLayout("ydpay_item_checkout_channel"), null);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.imgTv = (ImageView) convertView.findViewById(ResUtils.getId("activity_user_order_info_channel_item_icon"));
            holder.nameTv = (TextView) convertView.findViewById(ResUtils.getId("activity_user_order_info_channel_item_name"));
            holder.checkBox = (CheckBox) convertView.findViewById(ResUtils.getId("right_checkbox"));

            // 根据stateCheckedMap来设置checkbox的选中状况
            if (stateCheckedMap.get(position)) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            try {
                JSONObject obj = adata.getJSONObject(position);
                holder.payNum = obj.getString("pcode");
                int imgRes = selectImage(holder.payNum);
                // Throwing jumps to the catch block, so a row with an unknown code keeps whatever
                // icon and name its recycled view last showed.
                if (imgRes == -1) {
                    throw new Exception(getString(ResUtils.getString("ydpay_launch_checkout_failure_pic")));
                }
                holder.imgTv.setBackgroundResource(imgRes);
                holder.nameTv.setText(obj.getString("name"));
                holder.nameTv.setTextColor(Color.BLACK);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * 检查启动参数是否完整
     *
     * @return true 参数有效，false 参数缺失或无效
     */
    private boolean checkExtra() {
        // Reads and checks the launch extras in order and stops at the first missing one.
        Intent i = getIntent();

        orderId = i.getStringExtra("orderId");
        if (TextUtils.isEmpty(orderId)) {
            return false;
        }

        orderName = i.getStringExtra("orderName");
        if (TextUtils.isEmpty(orderName)) {
            return false;
        }

        userId = i.getStringExtra("userId");
        if (TextUtils.isEmpty(userId)) {
            return false;
        }

        productNo = i.getStringExtra("productNo");
        if (TextUtils.isEmpty(productNo)) {
            return false;
        }

        // A missing price defaults to 0 and still passes, because only negative values fail. The
        // server amount replaces it later in any case.
        price = i.getIntExtra("price", 0);
        if (price < 0) {
            return false;
        }

        // userpara is optional and may be null. It is passed through to submitOrder unchecked.
        userpara = i.getStringExtra("userpara");

        return true;
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();

        // Only the agreement text is wired to this listener. The page opens with REQ_AGREE, whose
        // result onActivityResult ignores.
        if (id == ResUtils.getId("activity_user_order_info_notice")) {
            Intent i = new Intent(YdCheckoutActivity.this, YdWebPayActivity.class);
            i.putExtra("action", "agreement");
            i.putExtra("url", "https://user.paysdk.example/help/payment-agreement.html");
            startActivityForResult(i, REQ_AGREE);
        }

    }

    /*
     * 支付结果广播
     */
    private BroadcastReceiver payResultBroadcastReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            YDLogger.self("payResultBroadcastReciver recevice the info, start finish checkout!");
            if (intent.getAction().equals("com.bravitor.account.activity.YdCheckoutActivity.action")) {
                String info = intent.getStringExtra("PAY_RESULT");
                // 微信支付结果
                if ("WX_OK".equals(info)) {
                    // 以服务端订单状态为准
                    if (queryHandler != null) {
                        queryHandler.sendEmptyMessage(0);
                    }
                } else if ("WX_FAIL".equals(info)) {
                    String payWay = codeToPayWayName(REQ_PAY_WX);
                    sendCallbackMessage("7000", payWay);
                } else if ("WX_CANCEL".equals(info)) {
                    String payWay = codeToPayWayName(REQ_PAY_WX);
                    sendCallbackMessage("6001", payWay);
                }
            }
        }
    };

    /**
     * 从getAllPayWay中获取支持的支付方式
     */
    HttpResponseHandler getAllChannelListener = new HttpResponseHandler() {

        @Override
        public void onStart() {
            if (dialogHandler != null) {
                Message msg = dialogHandler.obtainMessage();
                msg.what = 1;
                Bundle bundle = new Bundle();
                bundle.putString("dialogMsg", getString(ResUtils.getString("ydpay_checkout_launching_notice")));
                msg.setData(bundle);
                dialogHandler.sendMessage(msg);
            }
        }

        @Override
        public void onSuccess(String response) {
            // Needs statusCode 200. optInt returns 0 when "amount" is missing, so a missing amount
            // closes the page just like a zero one; for example, an answer with no amount field
            // gives price 0 and ends in finish().
            try {
                JSONObject obj = new JSONObject(response);
                if (obj.getInt("statusCode") == 200) {
                    price = obj.optInt("amount");
                    if (price <= 0) {
                        Toast.makeText(ctx, ResUtils.getString("ydpay_launch_checkout_failure_notice"), Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                    // "content" is the channel JSON text that buildData parses inside initView.
                    channel = obj.getString("content");
                    initView();

                } else {
                    Toast.makeText(ctx, ResUtils.getString("ydpay_launch_checkout_failure_notice"), Toast.LENGTH_SHORT).show();
                    finish();
                }
            } catch (Exception e) {
                Toast.makeText(ctx, ResUtils.getString("ydpay_launch_checkout_failure_notice"), Toast.LENGTH_SHORT).show();
                finish();
                return;
            } finally {
                if (dialogHandler != null) {
                    dialogHandler.sendEmptyMessage(0);
                }
            }
        }

        @Override
        public void onFailure(int errorCode) {
            Toast.makeText(ctx, ResUtils.getString("ydpay_launch_checkout_failure_notice"), Toast.LENGTH_SHORT).show();
            if (dialogHandler != null) {
                dialogHandler.sendEmptyMessage(0);
            }
        }
    };

    /**
     * 提交订单并跳转支付
     */
    final HttpResponseHandler submitOrderHandler = new HttpResponseHandler() {

        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(String response) {

            try {
                JSONObject obj = new JSONObject(response);
                if (obj.getInt("statusCode") == 200) {
                    String payChannel = obj.getString("pay_channel");// 返回支付渠道
                    String payWay = obj.getString("payWay");// 返回支付方式
                    String wapOrApp = obj.getString("wapOrApp");// 返回支付Intent方式
                    if (wapOrApp.equalsIgnoreCase("APP")) {
                        if (payWay.equalsIgnoreCase("Z")) {
                            // 支付宝APP支付
                            String reqParam = obj.getString("reqParam");
                            // doAliPayV2 has an empty body, so this branch starts no payment.
                            doAliPayV2(reqParam);
                        } else if (payWay.equalsIgnoreCase("W")) {
                            // 微信APP支付暂不处理
                        }
                    } else if (wapOrApp.equalsIgnoreCase("WAP")) {
                        // 支付宝、网银走WAP支付
                        if (payWay.equalsIgnoreCase("Z") || payWay.equalsIgnoreCase("B")) {
                            String form = obj.getString("url");
                            Intent i = new Intent(YdCheckoutActivity.this, YdWebPayActivity.class);
                            i.putExtra("url", form);
                            i.putExtra("payWay", payWay);
                            i.putExtra("action", "pay");
                            // A B payment also uses REQ_PAY_ZFB, so its result is reported under
                            // the REQ_PAY_ZFB name.
                            startActivityForResult(i, REQ_PAY_ZFB);
                        }
                    } else if (wapOrApp.equalsIgnoreCase("QR")) {
                        // 扫码支付暂不处理
                    } else if (wapOrApp.equalsIgnoreCase("WXAPP")) {
                        // 微信APP方式暂不处理
                    } else if (wapOrApp.equalsIgnoreCase("WXWAP")) {

                        String form = obj.getString("url");
                        // 直接调起微信客户端
                        if (form.startsWith("weixin://wap/pay")) {
                            try {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(form));
                                startActivityForResult(i, REQ_PAY_WX);
                                return;
                            } catch (Exception e) {
                                // 调起微信客户端失败则按支付失败回调
                                sendCallbackMessage("7000", codeToPayWayName(REQ_PAY_WX));
                                return;
                            }
                        }
                        // 走WAP方式跳转微信客户端
                        Intent i = new Intent(YdCheckoutActivity.this, YdWebPayActivity.class);
                        i.putExtra("url", form);
                        i.putExtra("payWay", payWay);
                        i.putExtra("action", "pay");
                        // The GLWX channel gets its own request code, so that onActivityResult
                        // closes the page right after scheduling the server query instead of
                        // reading an Intent result.
                        if (payChannel.equals("GLWX")) {
                            startActivityForResult(i, REQ_PAY_WX_GL);
                        } else {
                            startActivityForResult(i, REQ_PAY_WX);
                        }
                        return;
                    }
                } else {
                    Toast.makeText(YdCheckoutActivity.this, ResUtils.getString("ydpay_goto_pay_failure_notice"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(YdCheckoutActivity.this, ResUtils.getString("ydpay_goto_pay_failure_notice"), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(int errorCode) {
            Toast.makeText(YdCheckoutActivity.this, ResUtils.getString("ydpay_goto_pay_failure_notice"), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * 实例化一个Handler处理对话框显示和消失的Handler
     */
    private static void initDialogHandler() {
        // what = 0 dismisses the dialog and what = 1 shows it. Both check that ctx is still a
        // live, non-finishing Activity, because showing or dismissing a window for a finishing
        // Activity can throw. Any exception is only logged.
        dialogHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // 关闭
                    if (msg.what == 0) {
                        if ((ctx != null) && (!((Activity) ctx).isFinishing()) && (dialog != null) && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                    // 显示
                    else if (msg.what == 1) {
                        if (dialog == null) {
                            return;
                        }
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            String dialogMsg = bundle.getString("dialogMsg");
                            if ((ctx != null) && (!((Activity) ctx).isFinishing()) && (dialog != null)) {
                                dialog.setMessage(dialogMsg);
                                dialog.show();
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("hz", "dialogHandler showDialog or dismissDialog is failure!");
                }
            }
        };
    }

    private void initResultQueryHandler() {
        // Every message, whatever its what, starts one server query for orderId, and the answer
        // goes to glWXHandler. The broadcast sends it at once, and onActivityResult sends it with
        // a 5 s delay.
        queryHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    Log.e("hz", "Start Query");
                    YdPayHttpUsage.orderResultQuery(YdPay.APPID, YdPay.DEVELOPER_KEY, orderId, glWXHandler);
                } catch (Exception e) {
                    Log.e("hz", "orderResultQuery failure");
                }
            }
        };
    }

    /**
     * 查询订单支付结果
     */
    final HttpResponseHandler glWXHandler = new HttpResponseHandler() {

        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(String response) {
            Log.e("hz", "glWXHandler response : " + response);
            try {
                JSONObject obj = new JSONObject(response);
                if (obj.getInt("statusCode") == 200) {
                    JSONArray jArray = obj.getJSONArray("orders");// 获取JSON格式的订单内容

                    if (jArray.length() > 0) {
                        String statusStr = jArray.getJSONObject(0).optString("status");
                        if (statusStr.equals("0")) {
                            // 未支付
                            sendCallbackMessage("6001", codeToPayWayName(REQ_PAY_WX));
                        } else if (statusStr.equals("1")) {
                            // 已支付
                            sendCallbackMessage("9000", codeToPayWayName(REQ_PAY_WX));
                            // price * 0.01 turns fen into yuan: 1234 fen gives 12.34. The int cast
                            // in setPurchase truncates that to 12.
                            DCTrackingPoint.paymentSuccess("元宝", orderId, price * 0.01, "CNY", "WXPAY");
                            EventUtils.setPurchase("1", "元宝", "002", 1, "paysdk", "RMB", true, (int) (price * 0.01));
                            Log.e("hz", "Tracking.setPayment price = " + (float) (price * 0.01));
                        } else if (statusStr.equals("2")) {
                            // 支付失败
                            sendCallbackMessage("7000", codeToPayWayName(REQ_PAY_WX));
                        }
                    }

                } else {
                    YDLogger.user("GL WX Query Pay Result Failure!");
                }
            } catch (Exception e1) {
                YDLogger.user("GL WX Query Pay Result Failure!");
            }
        }

        @Override
        public void onFailure(int errorCode) {
            YDLogger.self("glWXHandler onFailure errorCode:" + errorCode);
        }
    };

    /**
     * 根据请求码返回支付方式名称
     */
    private String codeToPayWayName(int reqCode) {
        // Returns the localized name for ZFB, WX, QQ and CUP and "" for any other code. For
        // example, REQ_PAY_WX_GL (64) leaves repPayName empty, so no lookup happens.
        String payName = "";
        String repPayName = "";
        if (reqCode == REQ_PAY_ZFB) {
            repPayName = "ydpay_sdk_checkout_activity_zhifubao";
        } else if (reqCode == REQ_PAY_WX) {
            repPayName = "ydpay_sdk_checkout_activity_weixin";
        } else if (reqCode == REQ_PAY_QQ) {
            repPayName = "ydpay_sdk_checkout_activity_qqphone";
        } else if (reqCode == REQ_PAY_CUP) {
            repPayName = "ydpay_sdk_checkout_activity_yinlian";
        }
        if (repPayName.length() != 0) {
            payName = getApplicationContext().getResources().getString(ResUtils.getString(repPayName));
        }
        return payName;
    }

    /**
     * 将支付结果交给mHandler处理
     */
    private void sendCallbackMessage(String statusCode, String payName) {
        // Builds the two keys that PayResult reads in mHandler: "resultStatus" and "result". The
        // result JSON carries price, productNo, orderId, userId and payWay. Here price is the
        // server amount once the channels have loaded.
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", statusCode);

        JSONObject rstJson = new JSONObject();
        try {
            rstJson.put("price", price);
            rstJson.put("productNo", productNo);
            rstJson.put("orderId", orderId);
            rstJson.put("userId", userId);
            rstJson.put("payWay", payName);
        } catch (JSONException e) {
            // A put failure is only logged, and the JSON built up to that point is still sent.
            Log.e("hz", "YdCheckoutActivity onActivityResult JSONObject Failure!");
        }
        result.put("result", rstJson.toString());

        Message msg = new Message();
        msg.what = SDK_PAY_FLAG;// 支付结果消息
        msg.obj = result;
        mHandler.sendMessage(msg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 协议页返回不是支付结果
        if (requestCode == REQ_AGREE) {
            return;
        }

        String payName = codeToPayWayName(requestCode);

        // 5秒后查询订单支付结果
        queryHandler.sendEmptyMessageDelayed(0, 5000);
        Log.e("hz", "Query sendEmptyMessageDelayed 5000");

        if (requestCode == REQ_PAY_WX_GL) {
            finish();
            return;
        }

        // 支付页返回成功结果码
        if (requestCode == REQ_PAY_ZFB || requestCode == REQ_PAY_WX || requestCode == REQ_PAY_QQ || requestCode == REQ_PAY_CUP) {
            if (resultCode == YdWebPayActivity.RESULT_PAY_FINISH) {
                queryHandler.removeMessages(0);
                sendCallbackMessage("9000", payName);
                return;
            }
        }

        // A null data closes the page without a report, leaving the scheduled query pending.
        if (data == null) {
            finish();
            return;
        }
        String respCode = data.getStringExtra("resultCode");
        String resultStatus;
        // The check is case-insensitive. For example, REQ_PAY_WX with resultCode "SUCCESS" gives
        // 9000, which mHandler turns into 200 and finish(); the query scheduled 5 s later still
        // runs. Any other value, or a missing extra, gives 6001.
        if (!TextUtils.isEmpty(respCode) && respCode.equalsIgnoreCase("success")) {
            resultStatus = "9000";
        } else {
            resultStatus = "6001";
        }
        sendCallbackMessage(resultStatus, payName);
    }

    @Override
    public void onBackPressed() {
        // super finishes the Activity first. The cancel report with an empty pay name is still
        // queued and delivered by mHandler as 203.
        super.onBackPressed();
        sendCallbackMessage("6001", "");
    }

    @Override
    public void onDestroy() {
        // Dismisses the dialog so its window does not outlive the Activity, then drops the static
        // references and any pending show or dismiss messages. The unregister call matches the
        // registerReceiver call in onCreate.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        dialogHandler.removeCallbacksAndMessages(null);
        dialogHandler = null;
        unregisterReceiver(payResultBroadcastReciver);
        super.onDestroy();
    }
}
