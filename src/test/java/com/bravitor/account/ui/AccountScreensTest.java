/*
 * Exercises LoginSDKActivity's login, register, phone-code, password-reset, real-name and
 * auto-login screens end to end against SdkStubServer. Each test opens the screen through
 * openLogin, fills fields and taps buttons by resource name, then awaits an entry in calls. It
 * checks that entry together with the latest toast and the saved preferences. Entries read
 * "success <type> <name>", "error <type> <code> <message>" or "cancel", with the types listed in
 * YDAccountCallback. Tests that need an existing account first quick-register one, which also
 * clears calls, and log out before opening the screen again.
 */
package com.bravitor.account.ui;

import android.Manifest;
import android.widget.Button;
import android.widget.EditText;

import com.bravitor.account.SdkTestSupport;
import com.bravitor.account.activity.LoginSDKActivity;
import com.bravitor.account.util.PreferenceUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

import sdkstub.SdkStubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountScreensTest extends SdkTestSupport {

    @Test
    public void playerLogsInWithNameAndPassword() throws Exception {
        // The returned JSON is the saved cur_account, which supplies the userName, passwd and uid
        // that are typed and checked below.
        JSONObject account = quickRegisteredAccount();
        LoginSDKActivity.logout(game);
        // Waiting for the ball to disappear makes the later assertNotNull(floatBall()) show that
        // this login put it back, not the earlier one.
        await(() -> floatBall() == null);

        LoginSDKActivity screen = openLogin(OPEN_KEY);
        type(screen, "username", account.getString("userName"));
        type(screen, "password", account.getString("passwd"));
        click(screen, "btn_login");
        await(() -> calls.has("success 0"));

        // Index 0 is this login's report, because quickRegisteredAccount cleared the earlier
        // events.
        assertEquals("success 0 " + account.getString("userName"), calls.events.get(0));
        assertEquals(account.getString("uid"), calls.last.getUid());
        assertTrue(PreferenceUtils.getPrefBoolean("login_status", false));
        assertEquals(account.getString("uid"), new JSONObject(PreferenceUtils.getPrefString("cur_account", "{}")).getString("uid"));
        assertNotNull(floatBall());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(account.getString("userName")));
    }

    @Test
    public void wrongPasswordIsShownAndReported() throws Exception {
        JSONObject account = quickRegisteredAccount();
        LoginSDKActivity.logout(game);

        LoginSDKActivity screen = openLogin(OPEN_KEY);
        type(screen, "username", account.getString("userName"));
        type(screen, "password", "not-" + account.getString("passwd"));
        click(screen, "btn_login");
        await(() -> calls.has("error"));

        // The server's 403 message reaches the game as an error of type 0 and is also toasted word
        // for word. The screen stays open for another try.
        assertEquals("error 0 403 wrong password", calls.events.get(0));
        assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertFalse(PreferenceUtils.getPrefBoolean("login_status", false));
    }

    @Test
    public void quickRegisterCreatesAndLogsInAnAccount() throws Exception {
        LoginSDKActivity screen = openLogin(OPEN_KEY);
        Button quick = view(screen, "quick_register");
        quick.performClick();
        // Checked straight after the click, before any idling, so it shows the button is disabled
        // while the request is pending. The check after the await shows it is enabled again.
        assertFalse(quick.isEnabled());
        await(() -> calls.has("success 0"));

        assertTrue(quick.isEnabled());
        // The quick register report (type 3) arrives before the login report (type 0) that the
        // await waited for, so it sits at index 0.
        assertTrue(calls.events.get(0).startsWith("success 3 yd"));
        JSONObject saved = new JSONObject(PreferenceUtils.getPrefString("cur_account", "{}"));
        assertEquals(1, saved.getInt("isQR"));
        // The saved account has isQR set to 1 and an eight-character generated password.
        assertEquals(8, saved.getString("passwd").length());
        assertTrue(PreferenceUtils.getPrefBoolean("is_quick_register", false));
    }

    @Test
    public void registerCreatesAndLogsInTheAccount() throws Exception {
        LoginSDKActivity screen = openLogin(OPEN_KEY);
        click(screen, "register");
        screen = login.get();
        type(screen, "username", "player_reg");
        type(screen, "password", "secret1");
        type(screen, "password_temp", "secret1");
        click(screen, "btn_regist");
        await(() -> calls.has("success 0"));

        // Type 1 marks a register, and the password the player chose is the one saved.
        assertEquals("success 1 player_reg", calls.events.get(0));
        assertEquals("secret1", new JSONObject(PreferenceUtils.getPrefString("cur_account", "{}")).getString("passwd"));

        // a taken name is refused by the server and shown to the player
        LoginSDKActivity.logout(game);
        // Clearing events makes index 0 the second attempt's report.
        calls.events.clear();
        screen = openLogin(OPEN_KEY);
        click(screen, "register");
        type(screen, "username", "player_reg");
        type(screen, "password", "other");
        type(screen, "password_temp", "other");
        click(screen, "btn_regist");
        await(() -> calls.has("error"));
        // Reusing the name gets a 409 from the server, which is reported as a type-1 error and
        // toasted.
        assertEquals("error 1 409 userName taken", calls.events.get(0));
        assertEquals("userName taken", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fieldErrorsStopTheRequest() {
        LoginSDKActivity screen = openLogin(OPEN_KEY);
        // With both fields empty, the account field's error comes first. The password field's
        // error only shows once a name is typed.
        click(screen, "btn_login");
        assertEquals("请输入账号", ((EditText) view(screen, "username")).getError().toString());
        type(screen, "username", "someone");
        click(screen, "btn_login");
        assertEquals("请输入密码", ((EditText) view(screen, "password")).getError().toString());

        click(screen, "register");
        type(screen, "username", "someone");
        type(screen, "password", "abc");
        type(screen, "password_temp", "abd");
        click(screen, "btn_regist");
        assertEquals("两次输入的密码不一致", ((EditText) view(screen, "password_temp")).getError().toString());

        // The header back button leaves the register page so the retrieve_password link can be
        // reached.
        click(screen, "tv_header_back");
        click(screen, "retrieve_password");
        // Ten digits starting with 2, so it has neither the leading 1 nor the eleven digits of the
        // phone format.
        type(screen, "phone", "2380013800");
        click(screen, "btn_code");
        assertEquals("手机号格式不正确", ((EditText) view(screen, "phone")).getError().toString());

        // A condition that is already true makes await idle the main looper exactly once, flushing
        // anything posted, before checking that no callback or toast happened.
        await(() -> true);
        assertTrue(calls.events.isEmpty());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void phoneCodeLoginCreatesAnAccountForTheNumber() throws Exception {
        // No account exists for this number beforehand; the code login creates one named after the
        // number.
        phoneLogin("13800138001");

        assertEquals("success 0 13800138001", calls.events.get(0));
        assertEquals("13800138001", calls.last.getPhoneNumber());
        assertTrue(PreferenceUtils.getPrefBoolean("login_status", false));
    }

    @Test
    public void phoneCodeRequestsThatGetNoReplyShowAnError() {
        LoginSDKActivity screen = openLogin(OPEN_KEY);
        click(screen, "yd_verification");
        type(screen, "tel_num", "13800138003");
        // Stopping the server after the screen is open leaves both requests below unanswered.
        SdkStubServer.stop();
        try {
            click(screen, "btn_get_verifi");
            await(() -> ShadowToast.showedToast("网络请求失败，请稍后重试"));
            // Reset so that the second await needs a new toast and is not satisfied by the first
            // one.
            ShadowToast.reset();
            type(screen, "verifi_number", "1234");
            click(screen, "btn_login");
            await(() -> ShadowToast.showedToast("网络请求失败，请稍后重试"));
        } finally {
            // Restarted in finally with the same app map and flag as startServers, since later
            // tests in the class expect a running server.
            SdkStubServer.start(Collections.singletonMap(APP_ID, OPEN_KEY), false);
        }
    }

    @Test
    public void registrationGoesOnWhenTheAccountPictureCannotBeSaved() throws Exception {
        // The permission is granted and a plain file is put at the folder path, so the picture
        // save in this test fails on the path itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File folder = new File(game.getFilesDir(), "优点账号");
        // Any leftover is removed first, so createNewFile can succeed and its assertion holds.
        folder.delete();
        assertTrue(folder.createNewFile());
        try {
            LoginSDKActivity screen = openLogin(OPEN_KEY);
            click(screen, "quick_register");
            await(() -> calls.has("success 0"));
            // The quick register still reports success despite the failed save.
            assertTrue(calls.events.get(0).startsWith("success 3 yd"));
        } finally {
            folder.delete();
        }
    }

    @Test
    public void passwordIsResetWithThePhoneCode() throws Exception {
        phoneLogin("13800138002");
        // Destroying, logging out and clearing leave only the reset flow's reports in calls.
        login.destroy();
        LoginSDKActivity.logout(game);
        calls.events.clear();

        LoginSDKActivity screen = openLogin(OPEN_KEY);
        click(screen, "retrieve_password");
        type(screen, "phone", "13800138002");
        click(screen, "btn_code");
        Button sendCode = view(screen, "btn_code");
        // The disabled send button is taken as the sign that the code request went out, so codeFor
        // has a code to return.
        await(() -> !sendCode.isEnabled());
        type(screen, "verifyCode", SdkStubServer.codeFor("13800138002"));
        type(screen, "password", "newpass1");
        type(screen, "password_temp", "newpass1");
        click(screen, "btn_confirm");
        await(() -> calls.has("success 0"));

        // Type 2 is the reset report, named after the phone-number account.
        assertEquals("success 2 13800138002", calls.events.get(0));
        assertEquals("newpass1", new JSONObject(PreferenceUtils.getPrefString("cur_account", "{}")).getString("passwd"));
        assertTrue(screen.isFinishing());
        login.destroy();
        // After a successful reset, destroying the finishing screen adds no cancel report, unlike
        // a screen closed with btn_close.
        assertFalse(calls.has("cancel"));
    }

    @Test
    public void realNameIsAskedWhenTheServerRequiresIt() throws Exception {
        // true makes the server require a real name. The start is repeated in finally with false
        // so the tests after this one are unaffected.
        SdkStubServer.start(Collections.singletonMap(APP_ID, OPEN_KEY), true);
        try {
            LoginSDKActivity screen = openLogin(OPEN_KEY);
            click(screen, "quick_register");
            await(() -> calls.has("success 0"));
            assertNotNull(view(screen, "real_name"));
            // Back does not dismiss the real-name form; the field is still there.
            screen.onBackPressed();
            assertNotNull(view(screen, "real_name"));

            type(screen, "real_name", "张三");
            // A four-digit ID is refused with a format toast and the screen stays open. The
            // 18-character ID below is accepted and the screen finishes.
            type(screen, "realname_number", "1234");
            click(screen, "btn_confirm");
            await(() -> ShadowToast.showedToast("身份证格式不正确"));
            assertFalse(screen.isFinishing());

            type(screen, "realname_number", "11010519491231002X");
            click(screen, "btn_confirm");
            await(screen::isFinishing);
        } finally {
            SdkStubServer.start(Collections.singletonMap(APP_ID, OPEN_KEY), false);
        }
    }

    @Test
    public void savedAccountLogsInByItselfWhenAutoLoginIsOn() throws Exception {
        JSONObject account = quickRegisteredAccount();
        LoginSDKActivity.logout(game);
        // Set after logout, so the next openLogin logs in the saved account without any input.
        PreferenceUtils.setPrefBoolean("auto_logined", true);

        LoginSDKActivity screen = openLogin(OPEN_KEY);
        await(() -> calls.has("success 0"));

        assertEquals("success 0 " + account.getString("userName"), calls.events.get(0));
        assertTrue(screen.isFinishing());
        assertTrue(PreferenceUtils.getPrefBoolean("auto_logined", false));
        // The default passed is true, so a false result means auto_logining was stored as false
        // and is not merely missing.
        assertFalse(PreferenceUtils.getPrefBoolean("auto_logining", true));
    }

    @Test
    public void closingTheLoginScreenReportsCancel() {
        LoginSDKActivity screen = openLogin(OPEN_KEY);
        click(screen, "btn_close");
        assertTrue(screen.isFinishing());
        // Events are read after destroy so a cancel made during teardown is included.
        // singletonList checks that it came exactly once.
        login.destroy();
        assertEquals(Collections.singletonList("cancel"), calls.events);
    }

    @Test
    public void wrongOpenKeyMakesRequestsFail() {
        // Only the key given to login differs from the server's K1. The server rejects the
        // signature with 401, and the quick register reports it as a type-3 error.
        LoginSDKActivity screen = openLogin("not-the-key");
        click(screen, "quick_register");
        await(() -> calls.has("error"));

        assertEquals("error 3 401 bad sign", calls.events.get(0));
        assertEquals("bad sign", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Logs in by phone code. codeFor stays null until the server has handled the code request, so
     * the await gates typing the code.
     */
    private void phoneLogin(String tel) {
        LoginSDKActivity screen = openLogin(OPEN_KEY);
        click(screen, "yd_verification");
        type(screen, "tel_num", tel);
        click(screen, "btn_get_verifi");
        await(() -> SdkStubServer.codeFor(tel) != null);
        type(screen, "verifi_number", SdkStubServer.codeFor(tel));
        click(screen, "btn_login");
        await(() -> calls.has("success 0"));
    }
}
