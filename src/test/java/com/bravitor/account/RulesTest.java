/*
 * Pins small behaviours exactly: which status code counts as success, the fen-to-yuan display, the
 * mobile number shape, how the request body is signed, which error code a failure maps to, and how
 * a value is passed to a page's JavaScript callback. Each test checks one rule with boundary
 * inputs next to the normal case.
 */
package com.bravitor.account;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.bravitor.account.jsbridge.MarshallableString;
import com.bravitor.account.jsbridge.ServerCallback;
import com.bravitor.account.net.ErrorCode;
import com.bravitor.account.net.JsonResult;
import com.bravitor.account.net.LoginServiceProxy;
import com.bravitor.account.util.AccountUtils;
import com.bravitor.account.util.AmountUtils;
import com.bravitor.account.util.RegularUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The rules the account and pay jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void onlyStatusCode200IsASuccess() {
        JsonResult<String> result = new JsonResult<String>();
        // A fresh result has no code set and is not a success; 201 shows that other 2xx codes do
        // not count either.
        assertFalse(result.isSuccess());
        result.setCode(200);
        assertTrue(result.isSuccess());
        result.setCode(201);
        assertFalse(result.isSuccess());
    }

    @Test
    public void fenAreShownAsYuanWithTwoDecimals() {
        assertEquals("19.90", AmountUtils.changeF2Y(1990L));
        // 5 fen gives 0.05, so the leading zero and the padding to two decimals are both kept.
        assertEquals("0.05", AmountUtils.changeF2Y(5L));
        // Both a negative amount and null must throw; any runtime exception is accepted.
        for (Long bad : new Long[]{-1L, null}) {
            try {
                AmountUtils.changeF2Y(bad);
                fail("accepted " + bad);
            } catch (RuntimeException expected) {
                // the checkout shows its amount notice instead
            }
        }
    }

    @Test
    public void mobileNumbersAreElevenDigitsStartingWithOne() {
        assertTrue(RegularUtils.isMobile("13800138000"));
        // Ten digits, twelve digits, a leading 2 and a trailing letter each fail, covering the
        // length, first-digit and digits-only rules.
        assertFalse(RegularUtils.isMobile("1380013800"));
        assertFalse(RegularUtils.isMobile("138001380000"));
        assertFalse(RegularUtils.isMobile("23800138000"));
        assertFalse(RegularUtils.isMobile("1380013800a"));
        assertFalse(RegularUtils.isMobile(null));
    }

    @Test
    public void requestBodyIsSignedOverTheRawTextsWithTheOpenKey() throws Exception {
        // The app ID and open key are static settings read while the body is built, so they must
        // be set before buildRequestBody runs.
        AccountUtils.setAPPID("A1");
        AccountUtils.setOpenKey("K1");
        LoginServiceProxy proxy = LoginServiceProxy.getInstance(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        // The space, ampersand and equals sign in the JSON check that the form encoding escapes
        // them and that decoding gives back the exact raw text.
        String json = "{\"userName\":\"张三 & co\",\"passwd\":\"a=b\"}";

        Map<String, String> form = new HashMap<String, String>();
        // The body is split on & and each pair on its first =, which only works if encoded values
        // hold no raw & or =.
        for (String pair : proxy.buildRequestBody(json).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }

        assertEquals("A1", form.get("appID"));
        assertEquals(json, form.get("json"));
        // The expected signature is HMAC-SHA1 keyed with the open key plus a trailing &, over
        // appID, json and ext joined by &, all taken raw rather than URL-encoded, then Base64
        // encoded; ext is read back from the body itself.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("K1&".getBytes("UTF-8"), "HmacSHA1"));
        String text = "A1&" + json + "&" + form.get("ext");
        // trim() lets the sent signature carry a trailing line break, as some Base64 encoders add
        // one.
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes("UTF-8"))), form.get("sign").trim());
    }

    @Test
    public void failedRequestsTellNoConnectionFromAFailedRequest() {
        Context context = RuntimeEnvironment.getApplication();
        // With the default connected network a failure maps to REQUEST_FAILED; once the active
        // network is removed the same call gives NETWORK_NOT_CONNECTED.
        assertEquals(ErrorCode.REQUEST_FAILED, ErrorCode.getErrorCode(context));
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(ErrorCode.NETWORK_NOT_CONNECTED, ErrorCode.getErrorCode(context));
    }

    @Test
    public void pageCallbackGetsAQuotedStringOrNoArgument() {
        // ServerCallback builds the call from the object name it was given, a dot, then the
        // function name.
        WebView web = new WebView(RuntimeEnvironment.getApplication());
        ServerCallback callback = new ServerCallback(web, "page");

        // The JSON holds a single quote and an escaped double quote; the argument must come
        // wrapped in double quotes with each inner double quote and backslash escaped, while the
        // single quote stays as it is.
        callback.invoke("callback", new MarshallableString("{\"a\":\"x'\\\"y\"}"));
        assertEquals("page.callback(\"{\\\"a\\\":\\\"x'\\\\\\\"y\\\"}\")", shadowOf(web).getLastEvaluatedJavascript());
        // A null value calls the function with no argument at all, not with null or an empty
        // string.
        callback.invoke("callback", new MarshallableString(null));
        assertEquals("page.callback()", shadowOf(web).getLastEvaluatedJavascript());
    }
}
