/*
 * Sends a URL either to an external app through an ACTION_VIEW intent, when it starts with one of
 * the scheme prefixes, or into a full-screen WebView laid over the activity's content. Static
 * fields hold the current activity, overlay layout and WebView, and every method shares them, so
 * one page shows at a time. Inside the WebView, the client catches each navigation: prefixed URLs,
 * zfbUrlH5 included, leave for an external app and close the view, closeUrl closes it, and the
 * rest load in place.
 */
package com.alvador.fengniao.sdk.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class PoolWebViewPlugin {
	
	private static FrameLayout layout=null;

	/**
	 * The one live WebView, or null when none is shown; it is set and cleared only inside
	 * UI-thread runnables.
	 */
	private static WebView mWebView = null;
	
	private static Intent mIntent=null;
	
	/**
	 * The last activity passed in; closeWebView and the WebView client use it to post work and
	 * start intents.
	 */
	private static Activity mActivity=null;
	
	private static String wxUrl = "weixin://wap/pay?";
	
	private static String zfbUrl = "alipays://";
	
	private static String zfbUrlH5 = "https://openapi.alipay.com/";
	
	/**
	 * A marker a page navigates to so that the overlay closes; it is never loaded.
	 */
	private static String closeUrl = "poolsdk::close";
	
	/**
	 * zfbUrlH5 is not checked here, so an https address under it opens in the WebView rather than
	 * going straight to an app.
	 */
	public static void openIntent(Activity activity,String url)
	{
		
		
		mActivity=activity;
		
		if(mActivity==null)
			return;
		
		if(url.startsWith(wxUrl)||url.startsWith(zfbUrl))
		{
			try {
				Uri uri = Uri.parse(url);
				 
	            // The system picks the app registered for the URI's scheme; if there is none,
	            // startActivity throws ActivityNotFoundException.
	            Intent intent =  new Intent(Intent.ACTION_VIEW, uri); 
	             
	            mActivity.startActivity(intent); 
			} catch (ActivityNotFoundException e) {
				// Only a wxUrl failure shows a toast; the stack trace is printed for either
				// prefix.
				if(url.startsWith(wxUrl))
				{
				    String tips = "请先安装微信再操作";
				    Toast.makeText(mActivity, tips, Toast.LENGTH_LONG).show();
				}
				else if(url.startsWith(zfbUrl))
				{
				}
				e.printStackTrace();  
			}
	        
		}
		else
		{
			openWebView(activity,url);
		}

	}
	
	public static void openWebView(final Activity activity,final String url)
	{
		// Stored before posting, so the closeWebView call inside the runnable posts to this same
		// activity.
		mActivity=activity;
		
		if(mActivity==null)
			return;
		
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
				// Runs at once on this thread: a WebView left open is removed before the new one.
				closeWebView();
				mWebView = createWebView(activity);
				
				// The layout is attached to the activity that opens the WebView, and made again when
				// another activity opens it. It holds one WebView at a time.
				if (layout == null || layout.getContext() != activity) {
					layout = new FrameLayout(activity);
					activity.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					layout.setFocusable(true);
					layout.setFocusableInTouchMode(true);
				}
				
				layout.addView(mWebView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
				// The WebView is first added with NO_GRAVITY params, then these CENTER params
				// replace them; both fill the parent.
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
				
				mWebView.setLayoutParams(lp);
				// createWebView leaves the view GONE, so it appears only once it is attached.
				mWebView.setVisibility(View.VISIBLE);
		        // 获取焦点  
				
				layout.requestFocus();
				mWebView.requestFocus();
				
				
				
				mWebView.loadUrl(url);
				}catch(Exception e)
				{
					e.printStackTrace();   
				}
			}
		});
	
	}
	
	/**
	 * Does nothing until an activity is set; callable from any thread. The layout stays attached
	 * but empty.
	 */
	public static void closeWebView()
	{
		if(mActivity==null)
			return;		
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null) {
	
					layout.removeView(mWebView);
	
					mWebView.clearFocus();
					// Destroyed only after it is removed from the layout; nulling the field makes
					// repeat closes skip.
					mWebView.destroy();
					mWebView = null;
				}
			}
		});
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private static WebView createWebView(Activity activity) {
		WebView webview = new WebView(activity);

		
		webview.setVisibility(View.GONE);

		webview.setFocusable(true);
		webview.setFocusableInTouchMode(true);
		
		webview.setScrollBarStyle(webview.SCROLLBARS_INSIDE_OVERLAY);
		
		webview.setWebChromeClient(new WebChromeClient());
		
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		webview.setWebViewClient(new WebViewClient(){
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				System.out.println("openWebView; 开始加载网页: shouldOverrideUrlLoading  ===   1");
				
				if(url.startsWith(wxUrl)||url.startsWith(zfbUrl)||url.startsWith(zfbUrlH5))
				{
					try {
						Uri uri = Uri.parse(url);
						 
			            Intent intent =  new Intent(Intent.ACTION_VIEW, uri); 
			            mActivity.startActivity(intent); 
			            // Closing after the intent starts means the overlay is gone when the user
			            // returns.
			            closeWebView();
					} catch (ActivityNotFoundException e) {
						if(url.startsWith(wxUrl))
						{
						    String tips = "请先安装微信再操作";
						    closeWebView();
						    Toast.makeText(mActivity, tips, Toast.LENGTH_LONG).show();
						}
						else if(url.startsWith(zfbUrl))
						{
						}
						
						e.printStackTrace();   
					}
				}
				else if(url.startsWith(closeUrl))
				{
					closeWebView();
				}
				else
				{
					Map<String, String> extraHeaders = new HashMap<String, String>(); 
					view.loadUrl(url,extraHeaders);
				}
				
				return true;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
				System.out.println("openWebView; 开始加载网页: shouldOverrideUrlLoading  ===   2");
				// The request-based overload forwards its URL, so both overloads follow the same
				// routing.
				return shouldOverrideUrlLoading(webView,webResourceRequest.getUrl().toString());
			}
			
			@Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The page callbacks only log.
				System.out.println("openWebView; 开始加载网页--: " + url);
		    }
		 
		    @Override
		    public void onPageFinished(WebView view, String url) {
		    	System.out.println("openWebView; 加载网页成功: " + url);
		    }
			
			@Override
			public void onReceivedError(WebView view, int errorCode,String description, String failingUrl)
		    {
				System.out.println("openWebView; errorCode = " + errorCode +"; desc = " + description);
		    }
			
			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				System.out.println("openWebView; 请求成功？？？: host："+ host + " realm: " + realm);
				// Every HTTP auth challenge is cancelled, so pages that need one don't load.
				handler.cancel();
			}
			 
		});

		return webview;
	}
	

}
