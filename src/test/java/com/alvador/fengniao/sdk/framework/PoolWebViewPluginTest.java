/*
 * Robolectric tests for PoolWebViewPlugin: web URLs open in a WebView laid over the activity's
 * content view, and app schemes are handed to the system as view intents. The WebView closes
 * either on a close link from the page or on closeWebView from the game. Each test idles the main
 * looper after a call before checking views, since the plugin's view changes show up only once
 * posted work has run. Only one WebView exists at a time: a second open replaces the first, and an
 * open on a newer activity moves the WebView there.
 */
package com.alvador.fengniao.sdk.framework;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PoolWebViewPluginTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a freshly set-up activity.
     */
    private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();

    /** The views the plug-in laid over the game's content. */
    private ViewGroup overlay() {
        return overlay(game);
    }

    /**
     * The overlay is taken to be the content frame's last child, so this relies on the plugin
     * adding its layer after any other content.
     */
    private static ViewGroup overlay(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void webUrlOpensOverTheGameAndClosesFromThePageOrTheGame() {
        PoolWebViewPlugin.openIntent(game, "https://shop.example/pay");
        ShadowLooper.idleMainLooper();
        WebView web = (WebView) overlay().getChildAt(0);
        assertEquals("https://shop.example/pay", shadowOf(web).getLastLoadedUrl());

        // The page's close link goes through the WebViewClient's URL hook, which removes the
        // WebView instead of loading anything.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "poolsdk::close");
        ShadowLooper.idleMainLooper();
        assertEquals(0, overlay().getChildCount());

        // openWebView works again after a close from the page, and closeWebView from the game side
        // empties the overlay once more.
        PoolWebViewPlugin.openWebView(game, "https://shop.example/again");
        ShadowLooper.idleMainLooper();
        assertEquals(1, overlay().getChildCount());
        PoolWebViewPlugin.closeWebView();
        ShadowLooper.idleMainLooper();
        assertEquals(0, overlay().getChildCount());
    }

    @Test
    public void openingAgainShowsOneWebViewOverTheNewestActivity() {
        PoolWebViewPlugin.openWebView(game, "https://shop.example/a");
        // Two opens before the looper runs still leave a single WebView, so a second open replaces
        // the first instead of stacking.
        PoolWebViewPlugin.openWebView(game, "https://shop.example/b");
        ShadowLooper.idleMainLooper();
        assertEquals(1, overlay().getChildCount());

        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        // Opening on another activity moves the one WebView: the old activity's overlay is emptied
        // and the new one shows the latest URL.
        PoolWebViewPlugin.openWebView(recreated, "https://shop.example/c");
        ShadowLooper.idleMainLooper();
        assertEquals(0, overlay().getChildCount());
        assertEquals("https://shop.example/c", shadowOf((WebView) overlay(recreated).getChildAt(0)).getLastLoadedUrl());
        PoolWebViewPlugin.closeWebView();
        ShadowLooper.idleMainLooper();
        assertEquals(0, overlay(recreated).getChildCount());
    }

    @Test
    public void appSchemesGoToTheirApps() {
        // A non-http scheme is started as an ACTION_VIEW intent carrying the URL unchanged instead
        // of being loaded in the WebView.
        PoolWebViewPlugin.openIntent(game, "alipays://platformapi/startapp?x=1");
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("alipays://platformapi/startapp?x=1", intent.getDataString());

        // checkActivities(true) makes starting an intent that no activity resolves fail, so the
        // second scheme is not handled and the plugin must show its install notice as a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        PoolWebViewPlugin.openIntent(game, "weixin://wap/pay?prepayid=1");
        assertTrue(ShadowToast.showedToast("请先安装微信再操作"));
    }
}
