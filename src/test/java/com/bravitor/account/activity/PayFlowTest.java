/*
 * End-to-end tests of the pay flow against the test server SdkTestSupport starts. init activates
 * the device, pay starts the checkout, the checkout lists pay ways from the server, and the chosen
 * way leads to a web pay page or an app intent; the outcome is then checked with the server and
 * reported to the game's callback as a code. The tests play Android's part by hand: started
 * intents are read from the shadow activities and built with Robolectric, results are fed back
 * with receiveResult, and await polls the main looper while server replies arrive. The codes seen
 * are 200 once the server has the order paid, 201 on a reported failure, and 203 when payment is
 * not confirmed.
 */
package com.bravitor.account.activity;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.bravitor.account.SdkTestSupport;
import com.bravitor.account.util.PreferenceUtils;
import com.bravitor.account.util.ResUtils;
import com.bravitor.account.util.YDLogger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import sdkstub.SdkStubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PayFlowTest extends SdkTestSupport {

    /**
     * Codes the pay callback receives, in arrival order; the tests assert on the whole list so an
     * extra late code also fails them.
     */
    private final List<Integer> results = Collections.synchronizedList(new ArrayList<Integer>());
    private YdCheckoutActivity checkout;

    /**
     * YdPay keeps its app ID, key and init flag in static fields, so each test resets them to
     * begin with an SDK that is not initialised.
     */
    @Before
    public void freshPaySdk() {
        YdPay.APPID = "";
        YdPay.DEVELOPER_KEY = "";
        YdPay.isInitSucc = false;
    }

    /**
     * init answers asynchronously, so pay is only tried once the device-active preference has been
     * stored.
     */
    private void init() {
        YdPay.getInstance().init(game, APP_ID, OPEN_KEY);
        await(() -> PreferenceUtils.getPrefBoolean("is_device_active", false));
    }

    /** The game pays; Android starts the checkout, which shows the pay ways from the server. */
    private void openCheckout(String orderId) {
        // 1990 fen is the amount later shown as 19.90 yuan; the callback records only the result
        // code.
        YdPay.getInstance().pay(game, orderId, "60 元宝", "user1", "p6", 1990, "para", "充值中心",
                (code, msg) -> results.add(code));
        Intent intent = shadowOf(game).getNextStartedActivity();
        // Empties the game's queue of activities started for a result, so what pay started there
        // cannot be mistaken for later starts.
        while (shadowOf(game).getNextStartedActivityForResult() != null) {
            // only what the checkout starts is looked at from here on
        }
        // The checkout is built from the intent pay started, so its extras are exactly what YdPay
        // sent.
        checkout = Robolectric.buildActivity(YdCheckoutActivity.class, intent).setup().get();
        // The pay list is filled from a server reply, so the test waits for the adapter instead of
        // checking right after setup.
        await(() -> view(checkout, "pay_list") != null && ((ListView) view(checkout, "pay_list")).getAdapter() != null);
    }

    /**
     * Renders a fresh row from the adapter to read its check box, and asserts along the way that
     * each row shows an icon.
     */
    private boolean checked(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        assertNotNull(row.findViewById(ResUtils.getId("activity_user_order_info_channel_item_icon")).getBackground());
        return ((CheckBox) row.findViewById(ResUtils.getId("right_checkbox"))).isChecked();
    }

    @Test
    public void initRefusesEmptyArgumentsOrAWrongKeyAndPayThenStartsNothing() {
        // Debug logging is on only for the two refusals so they are logged under the hzYD tag.
        YDLogger.debug = true;
        YdPay.getInstance().init(game, "", OPEN_KEY);
        YdPay.getInstance().init(game, APP_ID, null);
        YDLogger.debug = false;

        // An empty app ID and a null key each log one init failure and leave isInitSucc false.
        assertEquals(2, ShadowLog.getLogsForTag("hzYD").stream().filter(l -> l.msg.contains("初始化失败")).count());
        assertFalse(YdPay.isInitSucc);

        // a wrong openKey: the server refuses the init request and pay stays closed
        YdPay.getInstance().init(game, APP_ID, "not-the-key");
        // With non-empty arguments init sets the flag at once and clears it when the server
        // refuses the key, so the flag is briefly true.
        assertTrue(YdPay.isInitSucc);
        await(() -> !YdPay.isInitSucc);
        // After a refused init, pay starts no activity even with valid order arguments.
        YdPay.getInstance().pay(game, "o-init", "60 元宝", "user1", "p6", 1990, null, "", null);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void badPayArgumentsStartNothing() {
        init();
        // An empty order ID and a zero amount are each refused before any activity starts.
        YdPay.getInstance().pay(game, "", "60 元宝", "user1", "p6", 1990, null, "", null);
        YdPay.getInstance().pay(game, "o-zero", "60 元宝", "user1", "p6", 0, null, "", null);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void payOnThePayPageReachesOnPayResult() {
        init();
        openCheckout("o-page");

        // The title, the price in yuan worked out from 1990 fen, and the product name all come
        // from the pay arguments.
        assertEquals("充值中心", ((TextView) view(checkout, "title_text")).getText().toString());
        assertEquals("19.90元", ((TextView) view(checkout, "activity_user_order_info_price")).getText().toString());
        assertEquals("60 元宝", ((TextView) view(checkout, "activity_user_order_info_name")).getText().toString());
        ListView list = view(checkout, "pay_list");
        // The server offers three pay ways here, and only the first is checked when the list
        // appears.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(Arrays.asList(true, false), Arrays.asList(checked(list, 0), checked(list, 1)));

        // Clicking a row moves the single check to it, so only one pay way is chosen at a time.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(Arrays.asList(false, true), Arrays.asList(checked(list, 0), checked(list, 1)));
        click(checkout, "pay_button");
        // Paying first goes through the server, so the started activity is awaited rather than
        // read at once.
        await(() -> shadowOf(checkout).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(checkout).getNextStartedActivityForResult();
        assertEquals(YdWebPayActivity.class.getName(), started.intent.getComponent().getClassName());
        // The web pay page gets the server's page URL with the order number as its query.
        assertEquals("https://pay.sdk-account.example/pay/page.do?orderNo=o-page", started.intent.getStringExtra("url"));

        YdWebPayActivity page = Robolectric.buildActivity(YdWebPayActivity.class, started.intent).setup().get();
        WebView web = view(page, "contenter");
        assertEquals(started.intent.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
        // A redirect to the finish host ends the page with RESULT_PAY_FINISH instead of loading
        // it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://ydpay.finish.com/?orderNo=o-page");
        assertTrue(page.isFinishing());
        assertEquals(YdWebPayActivity.RESULT_PAY_FINISH, shadowOf(page).getResultCode());

        // The returned extra says fail, yet the expected code is 200, so after RESULT_PAY_FINISH
        // that extra does not decide the reported result.
        shadowOf(checkout).receiveResult(started.intent, shadowOf(page).getResultCode(), new Intent().putExtra("resultCode", "fail"));
        await(() -> !results.isEmpty());
        // Moving the clock five seconds ahead and waiting a further second checks that no second
        // code follows the first one.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        settle();
        assertEquals(Collections.singletonList(200), results);
    }

    @Test
    public void leavingThePayPageAsksTheServerFiveSecondsLater() {
        init();
        openCheckout("o-back");
        ListView list = view(checkout, "pay_list");
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        click(checkout, "pay_button");
        await(() -> shadowOf(checkout).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(checkout).getNextStartedActivityForResult();
        YdWebPayActivity page = Robolectric.buildActivity(YdWebPayActivity.class, started.intent).setup().get();
        // Back on the web page returns RESULT_PAY_CANCEL to the checkout.
        page.onBackPressed();
        assertEquals(YdWebPayActivity.RESULT_PAY_CANCEL, shadowOf(page).getResultCode());

        shadowOf(checkout).receiveResult(started.intent, YdWebPayActivity.RESULT_PAY_CANCEL, null);
        // Nothing is reported right away; only after the looper is moved five seconds ahead does
        // the delayed server check report 203.
        ShadowLooper.idleMainLooper();
        assertTrue(results.isEmpty());
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        await(() -> !results.isEmpty());
        assertEquals(Collections.singletonList(203), results);
    }

    @Test
    public void weChatResultBroadcastIsCheckedWithTheServer() {
        init();
        openCheckout("o-wx");
        click(checkout, "pay_button");
        await(() -> shadowOf(checkout).peekNextStartedActivityForResult() != null);
        // Without a click the first, preselected way is used here, which starts an app-scheme
        // intent with the order ID as prepayid.
        Intent wx = shadowOf(checkout).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, wx.getAction());
        assertEquals("weixin://wap/pay?prepayid=o-wx", wx.getDataString());

        // A success broadcast alone does not give 200: while the server has the order unpaid the
        // game gets 203.
        broadcast("WX_OK");
        await(() -> results.size() == 1);
        assertEquals(203, (int) results.get(0));

        // Once the server marks the order paid, the same broadcast gives 200 and a paymentSuccess
        // tracking log with the amount in yuan.
        SdkStubServer.markPaid("o-wx");
        broadcast("WX_OK");
        await(() -> results.size() == 2);
        assertEquals(200, (int) results.get(1));
        assertTrue(ShadowLog.getLogsForTag("DCTrackingPoint").stream().anyMatch(l -> l.msg.startsWith("paymentSuccess o-wx 19.9")));

        // A failure gives 201 and a cancel gives 203, one code per broadcast.
        broadcast("WX_FAIL");
        broadcast("WX_CANCEL");
        await(() -> results.size() == 4);
        assertEquals(Arrays.asList(203, 200, 201, 203), results);

        // A broadcast with no PAY_RESULT extra reports nothing.
        game.sendBroadcast(new Intent(YdPay.PAY_RESULT_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(4, results.size());
    }

    @Test
    public void agreementLinkOpensTheAgreementPage() {
        init();
        openCheckout("o-agree");
        // The notice link opens the pay page activity in agreement mode with the agreement URL.
        click(checkout, "activity_user_order_info_notice");
        Intent page = shadowOf(checkout).getNextStartedActivityForResult().intent;
        assertEquals("agreement", page.getStringExtra("action"));
        assertEquals(AppConfig.agreementUrl, page.getStringExtra("url"));

        // Built with only the action extra, the page still loads the agreement URL, so in this
        // mode it reads the URL from AppConfig rather than from the intent.
        YdWebPayActivity agreement = Robolectric.buildActivity(YdWebPayActivity.class,
                new Intent(checkout, YdWebPayActivity.class).putExtra("action", "agreement")).setup().get();
        assertEquals(AppConfig.agreementUrl, shadowOf((WebView) view(agreement, "contenter")).getLastLoadedUrl());
        agreement.onBackPressed();
        // Coming back from the agreement page must leave the checkout open and report nothing to
        // the game.
        shadowOf(checkout).receiveResult(page, shadowOf(agreement).getResultCode(), null);
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        settle();
        assertFalse(checkout.isFinishing());
        assertTrue(results.isEmpty());
    }

    /** Gives a reply that the server may still send a second to come in. */
    private static void settle() {
        // await serves as a one-second wait that keeps idling the main looper, so replies arriving
        // meanwhile are handled before the caller asserts.
        long end = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > end);
    }

    /**
     * Sends the result broadcast through the game activity and runs the looper so the receiver has
     * handled it before the next step.
     */
    private void broadcast(String result) {
        game.sendBroadcast(new Intent(YdPay.PAY_RESULT_ACTION).putExtra("PAY_RESULT", result));
        ShadowLooper.idleMainLooper();
    }
}
