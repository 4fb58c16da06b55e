package com.bravitor.account.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravitor.account.util.ResUtils;
import com.bravitor.account.util.YDLogger;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 * @Description 支付Web代理界面
 */
public class YdWebPayActivity extends Activity {


    private WebView webView = null;
    private static String mUrl;
    /**
     * Static, and set only for action "pay", so on other launches it keeps whatever an earlier pay
     * launch stored, or null.
     */
    private static String payWay;
    private static String action;

    /**
     * These values differ from the platform's RESULT_OK (-1) and RESULT_CANCELED (0), so callers
     * must compare against these constants.
     */
    public static final int RESULT_PAY_CANCEL = 1;
    public static final int RESULT_PAY_FINISH = 2;
    public static final int RESULT_PAY_FAIL = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(ResUtils.getLayout("ydpay_activity_webpay"));
        action = getIntent().getStringExtra("action");
        mUrl = getIntent().getStringExtra("url");
        // Matched case-insensitively; "agreement" replaces any url extra.
        if ("agreement".equalsIgnoreCase(action)) {
            mUrl = AppConfig.agreementUrl;
        } else if ("pay".equalsIgnoreCase(action)) {
            payWay = getIntent().getStringExtra("payWay");
        }

        // Finishing here without setResult leaves the caller with the default RESULT_CANCELED.
        if (TextUtils.isEmpty(mUrl)) {
            YDLogger.user("pay web's mUrl is null!!!");
            finish();
            return;
        }
        //代理支付界面
        webView = ((WebView) findViewById(ResUtils.getId("contenter")));
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                // A failed load of any URL containing "ydpay.finish" still counts as a finished
                // payment, so completion is reported even when that page can't be shown.
                if (failingUrl.contains("ydpay.finish")) {
                    setResult(RESULT_PAY_FINISH);
                    finish();
                } else {
                    super.onReceivedError(webView, errorCode, description, failingUrl);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // If no app takes the link, the exception is swallowed and the URL falls through
                // to the later checks, which all end in returning true, so the WebView never loads
                // it.
                if (url.startsWith("alipays:") || url.startsWith("ydpay_alipay") || url.startsWith("weixin://wap/pay")) {
                    try {
                        startActivity(new Intent("android.intent.action.VIEW",
                                Uri.parse(url)));
                        return true;
                    } catch (Exception e) {
                    }
                }
                Activity context = YdWebPayActivity.this;
                if (url.startsWith("intent://")) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        // Adding BROWSABLE and clearing the component and selector makes the
                        // parsed intent resolve like a browser link instead of naming a target;
                        // after launching, checks still continue.
                        intent.addCategory("android.intent.category.BROWSABLE");
                        intent.setComponent(null);
                        intent.setSelector(null);
                        context.startActivity(intent);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }

                // For payWay "W", a URL with shuyufuCloseFlag=1 and resultCode=200 finishes as
                // paid and resultCode=203 as cancelled; any other code goes on to the checks
                // below.
                if (url != null && payWay != null && payWay.equalsIgnoreCase("W")) {
                    if (url.contains("shuyufuCloseFlag=1")) {
                        if (url.contains("resultCode=200")) {
                            setResult(RESULT_PAY_FINISH);
                            finish();
                            return true;
                        } else if (url.contains("resultCode=203")) {
                            setResult(RESULT_PAY_CANCEL);
                            finish();
                            return true;
                        }
                    }

                }
                // For "Z" or "B" only the finish-return prefix ends the page; every other payWay,
                // including "W" and null, finishes on any URL containing "ydpay.finish".
                if (payWay != null && (payWay.equalsIgnoreCase("Z") || payWay.equalsIgnoreCase("B"))) {
                    if (url.startsWith(AppConfig.PAY_FINISH_RETURN_URL_SCHEME)) {
                        setResult(RESULT_PAY_FINISH);
                        finish();
                        return true;
                    }
                } else {
                    if (url.contains("ydpay.finish")) {
                        setResult(RESULT_PAY_FINISH);
                        finish();
                        return true;
                    }
                }

                // Links load in this WebView with the current page as Referer.
                if (url.startsWith("http") || url.startsWith("https")) {
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Referer", view.getUrl());
                    view.loadUrl(url, extraHeaders);
                    return true;
                }

                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        webView.setVerticalScrollBarEnabled(true);
        webView.loadUrl(mUrl);
    }

    @Override
    public void onBackPressed() {
        // The cancel result is set before super finishes the activity, so it is the code the
        // caller receives.
        setResult(RESULT_PAY_CANCEL);
        super.onBackPressed();
    }
}
