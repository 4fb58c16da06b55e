/*
 * Drives the float ball and the user-centre window that the SDK lays over the game after login,
 * finding both among the window manager's views. Most tests quick-register an account first, which
 * shows the ball, then tap the ball to open the centre and act on its WebView or its error view.
 * Bridge calls go through the JsBridge object that the WebView registered. The page's answers are
 * read back as evaluated JavaScript. Other tests cover logout, account switching, role binding and
 * analytics logging.
 */
package com.bravitor.account.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bravitor.account.SdkTestSupport;
import com.bravitor.account.activity.LoginSDKActivity;
import com.bravitor.account.jsbridge.JsBridge;
import com.bravitor.account.listener.YDAccountModel;
import com.bravitor.account.util.AccountUtils;
import com.bravitor.account.util.PreferenceUtils;
import com.bravitor.account.util.ResUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UserCenterTest extends SdkTestSupport {

    /** The user centre's window content: its WebView, or its offline view. */
    private View centre() {
        for (View v : windows()) {
            // Only a window's first child is examined. A WebView means the page is shown, and a
            // view holding refresh_id means the error view replaced it. The method returns null
            // when neither is found.
            View child = v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0 ? ((ViewGroup) v).getChildAt(0) : null;
            if (child instanceof WebView || (child != null && child.findViewById(ResUtils.getId("refresh_id")) != null)) {
                return child;
            }
        }
        return null;
    }

    private WebView openCentre() {
        // Idling lets the click's work add the centre window. The cast fails if the error view is
        // shown instead.
        floatBall().performClick();
        ShadowLooper.idleMainLooper();
        return (WebView) centre();
    }

    private void touch(View view, int action, float x, float y) {
        // Screen and view coordinates are equal, as for a window that has not moved.
        touch(view, action, x, y, x, y);
    }

    /** A touch at (rawX, rawY) on the screen that lands at (x, y) in the view. */
    private void touch(View view, int action, float rawX, float rawY, float x, float y) {
        // obtain sets both the raw and the view coordinates to rawX, rawY, and offsetLocation then
        // shifts only the view ones. For example, raw (300, 400) with view (5, 5) is an offset of
        // (-295, -395).
        MotionEvent event = MotionEvent.obtain(0, 0, action, rawX, rawY, 0);
        event.offsetLocation(x - rawX, y - rawY);
        view.dispatchTouchEvent(event);
    }

    @Test
    public void tappingTheFloatBallOpensTheUserCentre() throws Exception {
        JSONObject account = quickRegisteredAccount();
        View ball = floatBall();

        // A drag from (5, 5) to (40, 60) counts as a move, so the click after it opens nothing.
        touch(ball, MotionEvent.ACTION_DOWN, 5, 5);
        touch(ball, MotionEvent.ACTION_MOVE, 40, 60);
        touch(ball, MotionEvent.ACTION_UP, 40, 60);
        ball.performClick();
        ShadowLooper.idleMainLooper();
        assertNull(centre());

        // the ball's window follows the finger, so the touch stays at the same place in the view
        touch(ball, MotionEvent.ACTION_DOWN, 5, 5, 5, 5);
        touch(ball, MotionEvent.ACTION_MOVE, 300, 400, 5, 5);
        touch(ball, MotionEvent.ACTION_UP, 300, 400, 5, 5);
        ball.performClick();
        ShadowLooper.idleMainLooper();
        assertNull(centre());

        // A press and release at one point is a tap, so the click now opens the centre.
        touch(ball, MotionEvent.ACTION_DOWN, 5, 5);
        touch(ball, MotionEvent.ACTION_UP, 5, 5);
        WebView web = openCentre();
        // The expected URL is fixed in full, so any change to the parameters or their order breaks
        // this check.
        assertEquals("https://usercenter.example/center/v4/index.html?userName=" + account.getString("userName")
                + "&appID=A1&platform=android&autoLogin=0&openKey=K1", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pageCallsReachTheSdkThroughTheBridge() throws Exception {
        JSONObject account = quickRegisteredAccount();
        WebView web = openCentre();
        // call takes the method name, a JSON argument string and the page object to answer.
        // Answers come back as JavaScript evaluated as <object>.callback(...).
        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface(JsBridge.INTERFACE_NAME);

        bridge.call("getUserInfo", "{}", "page");
        ShadowLooper.idleMainLooper();
        // The user info comes back as a quoted JSON string holding the name and uid.
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("page.callback(\"{"));
        assertTrue(js, js.contains(account.getString("userName")) && js.contains(account.getString("uid")));

        bridge.call("setAutoLogin", "{\"state\":true}", "page");
        // Checked without idling, so setAutoLogin stores the flag during the call itself.
        assertTrue(PreferenceUtils.getPrefBoolean("auto_logined", false));

        bridge.call("updateAccount", "{\"userName\":\"renamed\"}", "page");
        ShadowLooper.idleMainLooper();
        assertEquals("renamed", new JSONObject(PreferenceUtils.getPrefString("cur_account", "{}")).getString("userName"));
        // A rename is saved into cur_account and the page is reloaded exactly once.
        assertEquals(1, shadowOf(web).getReloadInvocations());

        bridge.call("updatePasswd", "{\"passwd\":\"Neu-pass-8\"}", "pwd");
        ShadowLooper.idleMainLooper();
        // Password and phone updates answer with an empty callback, and both values are written to
        // the saved account.
        assertEquals("pwd.callback()", shadowOf(web).getLastEvaluatedJavascript());
        bridge.call("updateTelephone", "{\"tel\":\"13600000008\"}", "tel");
        ShadowLooper.idleMainLooper();
        assertEquals("tel.callback()", shadowOf(web).getLastEvaluatedJavascript());
        JSONObject stored = new JSONObject(PreferenceUtils.getPrefString("cur_account", "{}"));
        assertEquals("Neu-pass-8", stored.getString("passwd"));
        assertEquals("13600000008", stored.getString("tel"));

        bridge.call("openQQ", "{\"qq\":\"10001\"}", "page");
        // openQQ starts its intent from the game activity, so it is read from the game's shadow.
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=10001", shadowOf(game).getNextStartedActivity().getDataString());

        bridge.call("close", "{}", "page");
        ShadowLooper.idleMainLooper();
        // close removes the centre window.
        assertNull(centre());

        web = openCentre();
        // Reopening builds a new WebView, so its bridge is fetched again.
        bridge = (JsBridge) shadowOf(web).getJavascriptInterface(JsBridge.INTERFACE_NAME);
        bridge.call("openAdvUrl", "{\"url\":\"https://adv.example/a\"}", "page");
        ShadowLooper.idleMainLooper();
        assertNull(centre());
        // openAdvUrl closes the centre and starts its ACTION_VIEW intent on the application, so
        // the intent is read from the application's shadow rather than the game's.
        Intent adv = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, adv.getAction());
        assertEquals("https://adv.example/a", adv.getDataString());
    }

    @Test
    public void switchAccountLogsOutAndOpensTheLoginScreenAgain() throws Exception {
        JSONObject account = quickRegisteredAccount();
        List<YDAccountModel> switched = new ArrayList<YDAccountModel>();
        // switched::add collects each account passed to the switch callback.
        LoginSDKActivity.registerSwitchUserCallback(switched::add);
        WebView web = openCentre();

        ((JsBridge) shadowOf(web).getJavascriptInterface(JsBridge.INTERFACE_NAME)).call("switchAccount", "{}", "page");
        ShadowLooper.idleMainLooper();

        // Exactly one switch report, carrying the account that was logged in before.
        assertEquals(1, switched.size());
        assertEquals(account.getString("userName"), switched.get(0).getAccountName());
        assertNull(floatBall());
        assertNull(centre());
        // Defaults opposite to the expected values prove that login_status and cur_account were
        // written, not just absent.
        assertFalse(PreferenceUtils.getPrefBoolean("login_status", true));
        assertEquals("{}", PreferenceUtils.getPrefString("cur_account", ""));
        // The login screen is started again from the game activity.
        assertEquals(LoginSDKActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineCentreShowsTheErrorViewAndRefreshRetries() throws Exception {
        quickRegisteredAccount();
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored; setting null leaves the device with no
        // active network.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);

        floatBall().performClick();
        ShadowLooper.idleMainLooper();
        View error = centre();
        // With no network, the ball opens the error view instead of the page.
        assertNotNull(error.findViewById(ResUtils.getId("refresh_id")));

        shadowOf(cm).setActiveNetworkInfo(online);
        error.findViewById(ResUtils.getId("refresh_id")).performClick();
        // Refresh brings back the WebView at once, without idling the looper.
        assertTrue(centre() instanceof WebView);
    }

    @Test
    public void aFailedPageLoadShowsTheErrorViewAndRefreshLoadsThePageAgain() throws Exception {
        quickRegisteredAccount();
        WebView web = openCentre();
        // The WebViewClient's error callback is called directly with code -2 and the page's own
        // URL, as WebView does on a failed host lookup.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup failed", shadowOf(web).getLastLoadedUrl());
        View error = centre();
        assertNotNull(error.findViewById(ResUtils.getId("refresh_id")));

        error.findViewById(ResUtils.getId("refresh_id")).performClick();
        assertTrue(centre() instanceof WebView);
    }

    @Test
    public void theCentresBridgeWorksForARecreatedGameActivity() throws Exception {
        quickRegisteredAccount();
        // A second game activity is created after login, as when a game rebuilds its activity.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        openLogin(OPEN_KEY);
        // The SDK must now hold the new activity, not the one it first saw.
        assertSame(game, WebViewJsFunction.mActivity);
    }

    @Test
    public void bindingPhoneOpensTheCentreOnItsBindPage() {
        LoginSDKActivity screen = openLogin(OPEN_KEY);
        click(screen, "quick_register");
        // The binding button appears on the login screen once the quick register completes; it is
        // looked up afresh through login.get() on each check.
        await(() -> view(login.get(), "btn_binding") != null);

        click(screen, "btn_binding");
        assertTrue(screen.isFinishing());
        // The centre opens on the bind page, which the URL asks for with page=Bindtel after the
        // open key.
        assertTrue(shadowOf((WebView) centre()).getLastLoadedUrl().endsWith("&openKey=K1&page=Bindtel"));
    }

    @Test
    public void logoutRemovesTheFloatBall() throws Exception {
        quickRegisteredAccount();
        assertNotNull(floatBall());
        LoginSDKActivity.logout(game);
        // Idling lets the window removal run before the check that the ball is gone. The true
        // default proves login_status was stored as false.
        ShadowLooper.idleMainLooper();
        assertNull(floatBall());
        assertFalse(PreferenceUtils.getPrefBoolean("login_status", true));
    }

    @Test
    public void failedGameRoleBindIsSentAgainAfterTheNextLogin() throws Exception {
        quickRegisteredAccount();
        // The wrong key makes the bind request fail, and the role is then kept in bind_game_info,
        // which the await below checks.
        AccountUtils.setOpenKey("not-the-key");
        // While logged in, bindGameUserId accepts the role and returns true.
        assertTrue(LoginSDKActivity.bindGameUserId("role-7"));
        await(() -> PreferenceUtils.getPrefString("bind_game_info", "").contains("role-7"));

        LoginSDKActivity.logout(game);
        LoginSDKActivity screen = openLogin(OPEN_KEY);
        // openLogin restored the right key. Logging in with the screen as it is lets the stored
        // bind go out again, and the default x makes isEmpty mean the entry was cleared.
        click(screen, "btn_login");
        await(() -> PreferenceUtils.getPrefString("bind_game_info", "x").isEmpty());

        LoginSDKActivity.logout(game);
        ShadowLooper.idleMainLooper();
        // Once logged out, bindGameUserId refuses the role and returns false.
        assertFalse(LoginSDKActivity.bindGameUserId("role-8"));
    }

    @Test
    public void analyticsCallsReachTheStandIns() throws Exception {
        quickRegisteredAccount();
        LoginSDKActivity.pause(game);
        LoginSDKActivity.resume(game);
        LoginSDKActivity.updateUserInfo("{\"rolelevel\":\"12\"}");

        // After one pause and one resume, each of these two tags has exactly two log entries.
        assertEquals(2, ShadowLog.getLogsForTag("DCTrackingAgent").size());
        assertEquals(2, ShadowLog.getLogsForTag("TeaAgent").size());
        // Account, login, register and level events are checked by message prefix. The level comes
        // from the rolelevel field passed to updateUserInfo.
        assertTrue(logged("DCTrackingPoint", "createAccount yd"));
        assertTrue(logged("DCTrackingPoint", "login "));
        assertTrue(logged("EventUtils", "setRegister quickregist true"));
        assertTrue(logged("EventUtils", "setUpdateLevel 12"));
    }

    /**
     * True when any entry under the tag starts with the prefix.
     */
    private static boolean logged(String tag, String prefix) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.startsWith(prefix));
    }
}
