/*
 * Exercises RequestTool's token handling against the server. callWithRefresh sends the search hot
 * words call and records every response's code in codes. When shouldRefreshToken accepts that
 * code, it runs refreshToken and sends the call once more. The first test goes through three token
 * states in order (none stored, expired by the server, never issued) and expects the refused code,
 * then success, each time. The second builds signed bodies by hand to show that a mismatched sign
 * has its own code, one that brings no refresh. codes is shared by every listener, so it is
 * cleared between rounds.
 */
package com.tortemex.fhdt.toolbox;

import com.android.volley.Response;
import com.android.volley.toolbox.FMRequest;
import com.tortemex.fhdt.AppHost;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.ServerTest;
import com.tortemex.fhdthy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Signed calls through RequestTool.sendRequest against the server's token and sign checks. */
@RunWith(RobolectricTestRunner.class)
public class RequestToolTokenTest extends ServerTest {

    /**
     * A copy-on-write list, because response listeners add to it while the waitFor conditions read
     * its size.
     */
    private final List<Integer> codes = new CopyOnWriteArrayList<>();
    /**
     * Keeps only the parsed code, in order of arrival, so the expected lists read as refused code
     * then success.
     */
    private final Response.Listener<String> record = r -> codes.add(RequestTool.parseBaseHttpResponse(r).getCode());

    private String token() {
        return DictionaryUtils.getInstance().getString(AppHost.app().getString(R.string.key_token));
    }

    /** Sends the search hot words call; on a token code the app's refreshToken runs and the call is sent again. */
    private void callWithRefresh() {
        // The wait below expects exactly two codes: the refused one and the retried one. If no
        // refresh happens, it waits the full 10 s without failing and leaves the failure to the
        // test's assertEquals.
        RequestTool.getSearchHot(r -> {
            record.onResponse(r);
            if (RequestTool.shouldRefreshToken(RequestTool.parseBaseHttpResponse(r).getCode())) {
                RequestTool.refreshToken(ok -> {
                    // The call is sent again only when refreshToken reports success; a failed
                    // refresh leaves a single code.
                    if (ok) RequestTool.getSearchHot(record, null, "t");
                });
            }
        }, null, "t");
        AppHost.waitFor(() -> codes.size() == 2, 10000);
    }

    @Test
    public void missingExpiredAndUnknownTokensAreRefreshed() {
        // The first round starts with no stored token, so the server must answer with the
        // empty-token code.
        assertTrue("a fresh install has no token", token() == null || token().isEmpty());
        callWithRefresh();
        assertEquals(List.of(RequestTool.RESPONSE_CODE_EMPTY_TOKEN, RequestTool.RESPONSE_CODE_SUCCESS), codes);
        String first = token();
        // The refreshed token must be stored and be longer than 32 characters.
        assertTrue(first, first.length() > 32);

        codes.clear();
        // The server makes the stored token stale. The refresh must then store a different token,
        // which the assertFalse below checks.
        StubServer.get().expireTokens();
        callWithRefresh();
        assertEquals(List.of(RequestTool.RESPONSE_CODE_TOKEN_EXPIRED, RequestTool.RESPONSE_CODE_SUCCESS), codes);
        assertFalse(first.equals(token()));

        codes.clear();
        // A well-formed string the server never issued must get the wrong-token code, not the
        // expired one.
        DictionaryUtils.getInstance().putString(AppHost.app().getString(R.string.key_token), "not-issued-by-the-server-0000000000");
        callWithRefresh();
        assertEquals(List.of(RequestTool.RESPONSE_CODE_WRONG_TOKEN, RequestTool.RESPONSE_CODE_SUCCESS), codes);
    }

    /** A body whose sign does not match its pairs is refused with 1007, which is not a token code. */
    @Test
    public void wrongSignIsRefused() {
        // A token is needed before a body can be signed by hand; a null callback is passed, and
        // the test waits until the token is stored.
        RequestTool.refreshToken(null);
        AppHost.waitFor(() -> token() != null && !token().isEmpty(), 10000);
        FMApplication app = FMApplication.getAppContext();
        // The timestamp is in seconds.
        long ts = System.currentTimeMillis() / 1000;
        String signed = "appid=" + app.getString(R.string.appid) + "&timestamp=" + ts + "&token=" + token() + "&";
        // The sign is the upper-case md5 of the pairs in the order appid, timestamp, token, each
        // ending in "&", with the appkey appended directly. For example, with ts 100 the md5 input
        // is "appid=<id>&timestamp=100&token=<t>&<appkey>".
        String sign = RequestTool.md5(signed + app.getString(R.string.appkey)).toUpperCase();
        String body = signed + "sign=" + sign;
        // FMRequest posts the body straight to the base URL plus the getSearchHot path, with no
        // signing by RequestTool.
        app.addToRequestQueue(new FMRequest(app.getString(R.string.d_base_url) + app.getString(R.string.getSearchHot), body, record, null), "t");
        // the same pairs with a timestamp the sign was not made for
        app.addToRequestQueue(new FMRequest(app.getString(R.string.d_base_url) + app.getString(R.string.getSearchHot),
                body.replace("timestamp=" + ts, "timestamp=" + (ts + 1)), record, null), "t");
        // The two answers may come in either order, so each code is checked with contains.
        assertTrue(AppHost.waitFor(() -> codes.size() == 2, 10000));
        assertTrue(codes.contains(RequestTool.RESPONSE_CODE_SUCCESS));
        assertTrue(codes.contains(RequestTool.RESPONSE_CODE_WRONG_SIGN));
        assertFalse(RequestTool.shouldRefreshToken(RequestTool.RESPONSE_CODE_WRONG_SIGN));
    }
}
