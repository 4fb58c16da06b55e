/*
 * Shows a web page in a floating window added through the activity's WindowManager, or an error
 * layout when there is no network connection or the last load failed. One shared instance comes
 * from getInstance, which must run before show because show and initLayoutParam read the static
 * activity stored there. show chooses the web or error content, initLayoutParam wraps it in a
 * LinearLayout, adds it to the window manager and registers a home-key receiver, and
 * removePoppedView undoes these steps; isShowing keeps show and removal paired. Pages reach the
 * app through a JsBridge whose named handlers forward to WebViewJsFunction, and closing is
 * requested by posting CLOSE_WEB_VIEW to the caller's handler.
 */
package com.bravitor.account.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravitor.account.activity.AppConfig;
import com.bravitor.account.jsbridge.JsBridge;
import com.bravitor.account.jsbridge.ServerCallback;
import com.bravitor.account.jsbridge.SimpleServerHandler;
import com.bravitor.account.util.AppUtils;
import com.bravitor.account.util.NetUtils;
import com.bravitor.account.util.PreferenceUtils;
import com.bravitor.account.util.ResUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterWebView implements View.OnClickListener ,View.OnTouchListener {
	/**
	 * Static so that every caller of getInstance shares one window; the activity is replaced on
	 * each call, and show, initLayoutParam and several bridge handlers read it.
	 */
	private static UserCenterWebView mUserCenterWebView = null;
	private static Activity mCurActivity = null;
	private Context mContext = null;
	private WindowManager mWindowManager;
	private WebView mWebView;
	private View mErrorView;
	private LayoutParams windowLayoutParams;
	private LinearLayout.LayoutParams mContentLayoutParams;
	private LinearLayout mContentLayout;
	private View mContentView;
	private Handler mainHandler=null;
	private JsBridge jsBridge;
	/**
	 * Static URL of the last show call, reused when the error layout's refresh controls or a load
	 * error call show again.
	 */
	private static String sCurrentUrl="";
	private int mScreenHeight;
	private int mScreenWidth;
	private Button refreshButton;
	private TextView refreshText;
	private TextView backButton;
	private WebViewJsFunction mWebViewJsFunction = null;
	public String mUrl = "";
    private int mOrientation;
    
    public interface ViewDismissHandler {
        void onViewDismiss();
    }

	/**
	 * 获取UserCenterWebView对象
	 * @param activity
	 * @param handler
	 * @return
	 */
	public synchronized static UserCenterWebView getInstance(Activity activity,Handler handler) {
		// The activity is updated even when the instance already exists, so the next window and
		// activity launches go through the most recent caller.
		mCurActivity = activity;
		if (mUserCenterWebView == null) {
			mUserCenterWebView = new UserCenterWebView(activity,handler);
		}
		// Handler and JS function object are refreshed on every call, so close requests and bridge
		// results go to the latest caller, not the one that first created the instance.
		mUserCenterWebView.mainHandler = handler;
		mUserCenterWebView.mWebViewJsFunction = WebViewJsFunction.getInstance(activity, handler);
		return mUserCenterWebView;
	}

    /**
     *初始化传递的参数
     *
     * @param activity
     * @param handler
     */
	private UserCenterWebView(Activity activity, Handler handler){
		// The application context inflates the views, builds the WebView and registers the
		// receiver; the screen size is read once here and is not updated after rotation.
		mContext = activity.getApplicationContext();
		mScreenHeight = getScreenHight(mContext);
		mScreenWidth = getScreenWidth(mContext);
		mainHandler = handler;
		mWebViewJsFunction = WebViewJsFunction.getInstance(activity, handler);
	}

	/**
	 * Reads the default display's height in pixels through DisplayMetrics; getScreenWidth does the
	 * same for the width.
	 */
	private int getScreenHight(Context context){
		DisplayMetrics metric = new DisplayMetrics();
		WindowManager WM = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		WM.getDefaultDisplay().getMetrics(metric);
		return metric.heightPixels;
	}

    public void setmOrientation(int orientation) {
        this.mOrientation = orientation;
    }

    private int getScreenWidth(Context context){
		DisplayMetrics metric = new DisplayMetrics();
		WindowManager WM = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		WM.getDefaultDisplay().getMetrics(metric);
		return metric.widthPixels;
	}
	/**
	 * 初始化ErrorView
	 */
	private void initErrorView(){
		// Inflates the error layout by resource name through ResUtils; if nothing is inflated the
		// method returns before any listener is wired or any window is added.
		mErrorView = LayoutInflater.from(mContext).inflate(ResUtils.getLayout("yd_fragment_error"), null);
		if(mErrorView==null){
			return;
		}
		refreshText = (TextView) mErrorView.findViewById(ResUtils.getId("error_notification_l2_part2"));
		refreshButton = (Button) mErrorView.findViewById(ResUtils.getId("refresh_id"));
		backButton =  (TextView) mErrorView.findViewById(ResUtils.getId("tv_header_back"));
		refreshText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refresh works only when the device is connected; otherwise the click does
				// nothing. removePoppedView clears isRequestError, so the following show goes back
				// to the web view when online.
				if (NetUtils.isConnected(mContext) == true){
					removePoppedView();
					show(sCurrentUrl);
				}
			}
		});
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetUtils.isConnected(mContext) == true){
					removePoppedView();
					show(sCurrentUrl);
				}
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// the web view does not exist yet when the error view is shown first
				if(mWebView != null && mWebView.canGoBack()){
					mWebView.goBack();
				}else{
					sendCloseMsg();
				}

			}
		});
		
		// The error layout is added to the window in the same way as the web view.
		initLayoutParam(mErrorView);
	}

	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Gives the bridge each finished page URL once loading completes.
			jsBridge.monitor(url);
		}
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The window is torn down and shown again in error mode. The flag must be set after
			// removePoppedView, because that method resets isRequestError to false; show then sees
			// it and picks initErrorView.
			removePoppedView();
			isRequestError = true;
			show(sCurrentUrl);
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every navigation is loaded in this same WebView, and returning true tells the
			// WebView the app has handled it.
			view.loadUrl(url);
			return true;
		}
		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			handler.useHttpAuthUsernamePassword();
			handler.cancel();
		}
	};

	private WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
		}
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			return super.onJsConfirm(view, url, message, result);
		}
	};
	/**
	 * isShowing is true between show and removePoppedView; isRequestError makes the next show use
	 * the error layout; isRegister records whether the home receiver is registered, so registering
	 * and unregistering each happen only once.
	 */
	private boolean isShowing = false;
	private boolean isRequestError = false;
	private boolean isRegister = false;

	/**
	 * The close-system-dialogs broadcast carries a reason extra; the receiver below removes the
	 * window only when that reason equals homekey, and ignores other reasons or a missing extra.
	 */
	private IntentFilter     mHomeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

	private BroadcastReceiver mHomeListenerReceiver = new BroadcastReceiver() {
		final String SYSTEM_DIALOG_REASON_KEY = "reason";
		final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);

			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				if (reason != null && reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
					removePoppedView();
				}
			}
		}
	};

	private void initWebView(String url) {
		mWebView = new WebView(mContext);
		mWebView.setWebChromeClient(chromeClient);
		mWebView.setWebViewClient(webViewClient);
		mWebView.setVerticalScrollBarEnabled(true);
		// Remote debugging of page contents is enabled only when the app is built as debuggable.
		WebView.setWebContentsDebuggingEnabled((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		WebSettings webSetting = mWebView.getSettings();
		// Disables the cache, so each load is fetched from the network.
		webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSetting.setJavaScriptEnabled(true);
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		webSetting.setBlockNetworkImage(false);
		mWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Downloads are not saved here; the URL is passed to AppUtils.openUrl.
				AppUtils.openUrl(mContext, url);
			}
		});
		mWebView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back is handled on key-down only. It steps back through page history first, and
				// once there is none it asks the main handler to close the window.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK){
					if(mWebView.canGoBack()){
						mWebView.goBack();
					}else{
						sendCloseMsg();
					}
					return true;
				}
				return false;
			}
		});

		// The bridge is created and its handlers registered before loadUrl, so they are in place
		// before the first page loads.
		jsBridge = new JsBridge(mWebView);
		JsBridge.DEBUG = true;
		regsiterJavaServer();
		mContentView = mWebView;
		// Adds the WebView to the window before loading starts; the error flag is cleared because
		// this path is taken only after show found no pending error.
		initLayoutParam(mContentView);
		isRequestError = false;
		mUrl = url;
		mWebView.loadUrl(url);
	}

	/**
	 * The three-argument LayoutParams constructor sets both dimensions to MATCH_PARENT, so only
	 * one side gets trimmed. In landscape the panel is full height, 1000 px wide, on the left. In
	 * portrait it is full width, 1000 px tall, along the bottom.
	 */
	private void initLayoutParam(View view){
		Configuration mConfiguration = mCurActivity.getResources().getConfiguration(); // 获取设置的配置信息
		int ori = mConfiguration.orientation; // 获取屏幕方向
		// With FLAG_WATCH_OUTSIDE_TOUCH, touches outside the window reach the layout as
		// ACTION_OUTSIDE events; the layout's touch listener turns each event it receives into a
		// close request.
		windowLayoutParams = new LayoutParams(LayoutParams.TYPE_APPLICATION, LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH|LayoutParams.FLAG_FULLSCREEN, PixelFormat.TRANSLUCENT);
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            windowLayoutParams.gravity = Gravity.LEFT;
            windowLayoutParams.width = 1000;
            windowLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            windowLayoutParams.gravity = Gravity.BOTTOM;
            windowLayoutParams.height = 1000;
            windowLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
         
		mContentLayout = new LinearLayout(mCurActivity);
		mContentLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		mContentLayoutParams.gravity = Gravity.CENTER;
		mContentView = view;
		mContentLayout.addView(mContentView, mContentLayoutParams);
		mContentLayout.setOnTouchListener(this);
		windowLayoutParams.token = mContentLayout.getWindowToken();
		mWindowManager.addView(mContentLayout, windowLayoutParams );
		// The receiver is registered with the application context only when it is not already
		// registered; removePoppedView clears the flag when it unregisters.
		if(!isRegister){
			mContext.registerReceiver(mHomeListenerReceiver, mHomeFilter );
			isRegister = true;
		}
	}
	
    /**
     * Each handler is keyed by the name string that page scripts use to call it; a handler's data
     * argument is a JSON string.
     */
    private void regsiterJavaServer(){
    	jsBridge.register(new SimpleServerHandler("close") {
			@Override
			public void handle(String data, ServerCallback callback) {
				mWebViewJsFunction.closeWebView(callback);
			}
		});
    	
    	jsBridge.register(new SimpleServerHandler("switchAccount") {
			@Override
			public void handle(String data, ServerCallback serverCallback) {
				mWebViewJsFunction.switchAccount(serverCallback);
			}
		});
    	
    	jsBridge.register(new SimpleServerHandler("updateAccount") {
			@Override
			public void handle(String data, ServerCallback serverCallback) {
				try{
					// getString throws JSONException when userName is missing, which skips both
					// the update and the reload. An empty name skips only the update; the page is
					// still reloaded.
					JSONObject json = new JSONObject(data);
					String userName = json.getString("userName");
					if(userName!=null && !userName.equals("")){
						mWebViewJsFunction.updateUserName(serverCallback, userName);
					}
					//刷新webview
					mCurActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mWebView.reload();
						}
					});
				}catch (JSONException je){
					je.printStackTrace();
                    Log.e("hz", "updateAccount JSONException: " + je);
                }
			}
		});
    	
    	jsBridge.register(new SimpleServerHandler("updatePasswd") {
			@Override
			public void handle(String data, ServerCallback serverCallback) {
				try{
					// A missing passwd key throws and is logged; an empty value is ignored without
					// calling WebViewJsFunction. updateTelephone below follows the same rule for
					// tel.
					String passwd = new JSONObject(data).getString("passwd");
					if(passwd!=null && !passwd.equals("")){
						mWebViewJsFunction.updatePasswd(serverCallback, passwd);
					}
				}catch (JSONException je){
					je.printStackTrace();
                    Log.e("hz", "updatePasswd JSONException: " + je);
                }
			}
		});
    	
    	jsBridge.register(new SimpleServerHandler("updateTelephone") {
			@Override
			public void handle(String data, ServerCallback serverCallback) {
				try{
					String tel = new JSONObject(data).getString("tel");
					if(tel!=null && !tel.equals("")){
						mWebViewJsFunction.updateTelephone(serverCallback, tel);
					}
				}catch (JSONException je){
					je.printStackTrace();
                    Log.e("hz", "updateTelephone JSONException: " + je);
                }
			}
		});
    	
    	jsBridge.register(new SimpleServerHandler("setAutoLogin") {
			@Override
			public void handle(String data, ServerCallback serverCallback) {
				Log.e("hz", "setAutoLogin  = " + data);
                try {
                    JSONObject json = new JSONObject(data);
                    // getBoolean also accepts the strings true and false; the value is stored
                    // under auto_logined, and no callback is invoked.
                    boolean autoLogin = json.getBoolean("state");
                    PreferenceUtils.setPrefBoolean("auto_logined", autoLogin);
                }catch (JSONException je){
                    je.printStackTrace();
                }
			}
		});
    	
    	jsBridge.register(new SimpleServerHandler("getUserInfo") {
			@Override
			public void handle(String data, ServerCallback serverCallback) {
				mWebViewJsFunction.getUserInfo(serverCallback);
			}
		});
    	
    	jsBridge.register(new SimpleServerHandler("openAdvUrl") {
			@Override
			public void handle(String data, ServerCallback serverCallback) {
				try {
					JSONObject json = new JSONObject(data);
					String url = json.getString("url");
					// Requests closing this window before handing the URL off for opening.
					if(mUserCenterWebView != null){
						mUserCenterWebView.sendCloseMsg();
					}
					AppUtils.openUrl(mContext, url);
				} catch (JSONException je) {
					je.printStackTrace();
				}
			}
		});

        jsBridge.register(new SimpleServerHandler("openQQ") {
            @Override
            public void handle(String data, ServerCallback serverCallback) {
                try {
                    JSONObject json = new JSONObject(data);
                    String qq = json.getString("qq");

                    // Appends the qq value to a chat URI and starts an ACTION_VIEW activity for it
                    // from the current activity.
                    String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + qq;

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    mCurActivity.startActivity(intent);

                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Ignored while a window is already showing, and for a null or empty URL.
     */
    public void show(final String url) {
		if (isShowing|| TextUtils.isEmpty(url)) {
			return;
		}
		sCurrentUrl = url;
		// The window manager comes from the activity, and removePoppedView clears it, so each show
		// fetches it again.
		mWindowManager = (WindowManager) mCurActivity.getSystemService((Context.WINDOW_SERVICE));
		// For example, online with no earlier error gives the web view; offline, or after
		// onReceivedError set the flag, gives the error layout.
		if(NetUtils.isConnected(mContext) && !isRequestError){
			initWebView(url);
		}else{
			initErrorView();
		}
		isShowing = true;
	}
    
    /**
     * Only posts CLOSE_WEB_VIEW to the handler last passed to getInstance; this method removes
     * nothing.
     */
    public void sendCloseMsg(){
    	Message msg = new Message();
		msg.what = AppConfig.CLOSE_WEB_VIEW;
		mainHandler.sendMessage(msg);
    }
    
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Any touch event the content layout receives asks for closing; returning false leaves the
		// event unconsumed.
		mUserCenterWebView.sendCloseMsg();
		return false;
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Teardown order: unregister the receiver, empty the layout, destroy the WebView, remove the
	 * layout from the window, then drop the window manager. unregisterReceiver throws when the
	 * receiver is not registered, so the call is wrapped.
	 */
	public void removePoppedView() {
		if (!isShowing) {
			return;
		}
		mContentView.setOnClickListener(null);
		mContentLayout.setOnTouchListener(null);
		try{
			if(isRegister){
				mContext.unregisterReceiver(this.mHomeListenerReceiver);
				isRegister = false;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}

		if (mWindowManager != null && null != mContentLayout) {
			mContentLayout.removeAllViews();
			if (mWebView != null) {
				mWebView.destroy();
			}
			mContentLayout.setVisibility(View.GONE);
			windowLayoutParams.token = null;
			windowLayoutParams = null;
			mWindowManager.removeView(mContentLayout);
			mWindowManager = null;
		}
		// Clears both flags, so the next show starts fresh and checks only the network state.
		isShowing = false;
		isRequestError = false;
	}
}
