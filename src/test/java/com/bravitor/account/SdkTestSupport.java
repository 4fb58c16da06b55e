package com.bravitor.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.bravitor.account.activity.LoginSDKActivity;
import com.bravitor.account.listener.YDAccountCallback;
import com.bravitor.account.listener.YDAccountModel;
import com.bravitor.account.net.LoginServiceProxy;
import com.bravitor.account.ui.UserCenterWebView;
import com.bravitor.account.ui.WebViewJsFunction;
import com.bravitor.account.util.PreferenceUtils;
import com.bravitor.account.util.ResUtils;

import org.json.JSONObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import sdkstub.SdkStubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in servers and drives the SDK the way a game and a player do. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestSupport {

    protected static final String APP_ID = "A1";
    protected static final String OPEN_KEY = "K1";

    protected Activity game;
    protected ActivityController<LoginSDKActivity> login;
    protected final Calls calls = new Calls();

    @BeforeClass
    public static void startServers() {
        SdkStubServer.start(Collections.singletonMap(APP_ID, OPEN_KEY), false);
    }

    @AfterClass
    public static void stopServers() {
        SdkStubServer.stop();
    }

    /** Each test is a fresh game process: the SDK's singletons keep the first activity they see. */
    @Before
    public void newGameProcess() throws Exception {
        setStatic(WebViewJsFunction.class, "mWebViewJsFunctionInstance", null);
        setStatic(UserCenterWebView.class, "mUserCenterWebView", null);
        setStatic(LoginServiceProxy.class, "sInstance", null);
        setStatic(LoginSDKActivity.class, "login_flag", false);
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, while replies come in from the server. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for the SDK");
    }

    /** The game calls login(); Android starts the screen the SDK asked for. */
    protected LoginSDKActivity openLogin(String openKey) {
        LoginSDKActivity.login(game, APP_ID, openKey, calls);
        return startLoginScreen();
    }

    protected LoginSDKActivity startLoginScreen() {
        Intent intent = shadowOf(game).getNextStartedActivity();
        login = Robolectric.buildActivity(LoginSDKActivity.class, intent).setup();
        return login.get();
    }

    /** A player quick-registers and is logged in; the login screen is then closed. */
    protected JSONObject quickRegisteredAccount() throws Exception {
        LoginSDKActivity screen = openLogin(OPEN_KEY);
        click(screen, "quick_register");
        await(() -> calls.has("success 0"));
        login.destroy();
        calls.events.clear();
        return new JSONObject(PreferenceUtils.getPrefString("cur_account", "{}"));
    }

    /** The views the SDK laid over the game as windows of their own. */
    protected List<View> windows() {
        ShadowWindowManagerImpl windows = Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews();
    }

    /** The float ball's window, or null when none is shown over the game. */
    protected View floatBall() {
        for (View v : windows()) {
            if (v.getId() == ResUtils.getId("yd_float")) {
                return v;
            }
        }
        return null;
    }

    protected static <T extends View> T view(Activity activity, String id) {
        return activity.findViewById(ResUtils.getId(id));
    }

    protected static void type(Activity activity, String id, String text) {
        EditText field = view(activity, id);
        field.setText(text);
    }

    /** A tap; the screen it leads to is shown before this returns. */
    protected static void click(Activity activity, String id) {
        view(activity, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records what the SDK reports to the game. */
    public static class Calls implements YDAccountCallback {
        public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        public YDAccountModel last;

        @Override
        public void onSuccess(int type, YDAccountModel account) {
            last = account;
            events.add("success " + type + " " + account.getAccountName());
        }

        @Override
        public void onError(int type, int code, String message) {
            events.add("error " + type + " " + code + " " + message);
        }

        @Override
        public void onCancel() {
            events.add("cancel");
        }

        public boolean has(String prefix) {
            synchronized (events) {
                for (String event : events) {
                    if (event.startsWith(prefix)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
