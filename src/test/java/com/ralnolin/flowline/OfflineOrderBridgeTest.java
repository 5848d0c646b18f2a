/*
 * Robolectric tests of the offline order store reached through the FlowlineOfflineOrdersNative
 * channel. Messages are JSON built by hand with an id of the form t-N, a fixed type, a scope
 * string, an operation and extra fields. send checks that the reply echoes the type and id, result
 * also requires ok and returns the result, and assertFailed requires ok false with a null result.
 * The tests cover scope activation, put, get, list with paging and search, clear, input limits,
 * and messages that get no reply.
 */
package com.ralnolin.flowline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnolin.flowline.stubs.WebMessageChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineOrderBridgeTest {
    /**
     * The scope most tests use; it is passed through unchanged as one string.
     */
    private static final String SCOPE = "12:admin:true:false:";
    private Pages pages;
    private int nextId;

    @Before
    public void openOrdersPage() throws JSONException {
        pages = new Pages();
        pages.webView.loadUrl("https://orders.example/");
        // The store outlives a page, as on a device: activating a spare scope empties it.
        send("0:customer:false:false:", "activate", "");
    }

    /**
     * fields must be empty or begin with a comma, because it is pasted straight after the
     * operation inside the object.
     */
    private WebMessageChannel.Replies post(String scope, String operation, String fields) {
        return pages.post("FlowlineOfflineOrdersNative", "https://orders.example",
                "{\"id\": \"t-" + ++nextId + "\", \"type\": \"flowline-offline-orders\", \"scope\": \"" + scope
                        + "\", \"operation\": \"" + operation + "\"" + fields + "}");
    }

    private JSONObject send(String scope, String operation, String fields) throws JSONException {
        JSONObject reply = Pages.reply(post(scope, operation, fields));
        assertEquals("flowline-offline-orders", reply.getString("type"));
        assertEquals("t-" + nextId, reply.getString("id"));
        return reply;
    }

    private Object result(String operation, String fields) throws JSONException {
        JSONObject reply = send(SCOPE, operation, fields);
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        return reply.get("result");
    }

    /**
     * Values are pasted in without escaping, so callers pass text with no quotes or backslashes.
     */
    private static String row(String kind, long orderId, long savedAt, String searchText, String payload) {
        return "{\"kind\": \"" + kind + "\", \"orderId\": " + orderId + ", \"savedAt\": " + savedAt
                + ", \"searchText\": \"" + searchText + "\", \"payload\": \"" + payload + "\"}";
    }

    private static String rows(String... rows) {
        return ", \"rows\": [" + String.join(", ", rows) + "]";
    }

    private void assertFailed(String scope, String operation, String fields) throws JSONException {
        JSONObject reply = send(scope, operation, fields);
        assertFalse(reply.getBoolean("ok"));
        assertTrue(reply.isNull("result"));
    }

    @Test
    public void pageStoresFindsAndClearsOrders() throws JSONException {
        assertEquals(JSONObject.NULL, result("activate", ""));
        result("put", rows(row("summary", 1, 10, "alpha", "first"), row("summary", 2, 10, "beta", "second"),
                row("detail", 2, 10, "crate 42", "inside")));
        JSONObject first = (JSONObject) result("get", ", \"kind\": \"summary\", \"orderId\": 1");
        assertEquals(new JSONObject(row("summary", 1, 10, "alpha", "first")).toString(), first.toString());

        // The query matches order 2 through its detail row's search text, yet list returns order
        // 2's summary, the kind that was asked for.
        JSONArray found = (JSONArray) result("list", ", \"kind\": \"summary\", \"after\": 0, \"limit\": 10, \"query\": \"crate\"");
        assertEquals(1, found.length());
        assertEquals("second", found.getJSONObject(0).getString("payload"));
        JSONArray details = (JSONArray) result("list", ", \"kind\": \"detail\", \"after\": 0, \"limit\": 10");
        // A detail row returned by list has its payload emptied while its other fields are kept.
        assertEquals(new JSONObject(row("detail", 2, 10, "crate 42", "")).toString(), details.getJSONObject(0).toString());

        result("clear", "");
        assertEquals(0, ((JSONArray) result("list", ", \"kind\": \"summary\", \"after\": 0, \"limit\": 10")).length());
    }

    @Test
    public void activationAndWritesFollowTheStoreRules() throws JSONException {
        String other = "7:warehouse:false:true:3";
        send(other, "activate", "");
        // The other scope's calls use send, which checks only the echoed type and id.
        send(other, "put", rows(row("summary", 1, 1, "", "other")));
        result("activate", "");
        send(other, "activate", "");
        // Activating SCOPE and then the other scope again leaves the other scope without its row:
        // switching the active scope empties the store.
        assertEquals(JSONObject.NULL, send(other, "get", ", \"kind\": \"summary\", \"orderId\": 1").get("result"));

        // SCOPE was cleared by the activation of the other scope: the put is skipped, yet ok.
        result("put", rows(row("summary", 1, 5, "", "skipped")));
        assertEquals(JSONObject.NULL, result("get", ", \"kind\": \"summary\", \"orderId\": 1"));

        result("activate", "");
        result("put", rows(row("summary", 1, 5, "", "five")));
        // A row with the same kind and order is kept by the newest savedAt: 4 after 5 is ignored,
        // while 6 replaces it.
        result("put", rows(row("summary", 1, 4, "", "four")));
        assertEquals("five", ((JSONObject) result("get", ", \"kind\": \"summary\", \"orderId\": 1")).getString("payload"));
        result("put", rows(row("summary", 1, 6, "", "six")));
        assertEquals("six", ((JSONObject) result("get", ", \"kind\": \"summary\", \"orderId\": 1")).getString("payload"));
    }

    @Test
    public void listPagesAfterAnOrderAndClampsTheLimit() throws JSONException {
        result("activate", "");
        String[] batch = new String[100];
        // 100 rows is the most one put accepts, so order 101 goes in a second put.
        for (int index = 0; index < 100; index++) batch[index] = row("summary", index + 1, 1, "", "p");
        result("put", rows(batch));
        result("put", rows(row("summary", 101, 1, "", "p")));

        // after is exclusive and rows come in ascending orderId, so after 7 starts at 8; a limit
        // of 0 is raised to one row.
        JSONArray one = (JSONArray) result("list", ", \"kind\": \"summary\", \"after\": 7, \"limit\": 0");
        assertEquals(1, one.length());
        assertEquals(8, one.getJSONObject(0).getLong("orderId"));
        // A limit of 500 is cut to 100 even though 101 rows match.
        assertEquals(100, ((JSONArray) result("list", ", \"kind\": \"summary\", \"after\": 0, \"limit\": 500")).length());
    }

    @Test
    public void invalidRequestsFailAndKeepNothing() throws JSONException {
        result("activate", "");
        // With SCOPE active, a scope that shares its first field but differs in the second is
        // refused.
        assertFailed("12:root:true:false:", "activate", "");
        assertFailed(SCOPE, "get", ", \"kind\": \"scope\", \"orderId\": 1");
        assertFailed(SCOPE, "get", ", \"kind\": \"summary\", \"orderId\": 0");
        // 101 rows is one over the limit for a single put.
        String[] tooMany = new String[101];
        for (int index = 0; index < 101; index++) tooMany[index] = row("summary", index + 1, 1, "", "p");
        assertFailed(SCOPE, "put", rows(tooMany));
        // One bad row, a detail with orderId 0, fails the whole batch, so the valid summary before
        // it is not stored.
        assertFailed(SCOPE, "put", rows(row("summary", 1, 1, "", "kept?"), row("detail", 0, 1, "", "bad")));
        assertEquals(JSONObject.NULL, result("get", ", \"kind\": \"summary\", \"orderId\": 1"));
    }

    @Test
    public void messagesThatAreNotForTheStoreGetNoReply() throws JSONException {
        // An id not of the t-N form gets no reply.
        WebMessageChannel.Replies badId = pages.post("FlowlineOfflineOrdersNative", "https://orders.example",
                "{\"id\": \"T_1\", \"type\": \"flowline-offline-orders\", \"scope\": \"" + SCOPE + "\", \"operation\": \"clear\"}");
        WebMessageChannel.Replies otherType = pages.post("FlowlineOfflineOrdersNative", "https://orders.example",
                "{\"id\": \"t-99\", \"type\": \"other\", \"scope\": \"" + SCOPE + "\", \"operation\": \"clear\"}");
        // Replies come in order from one worker, so once this one arrives the others were handled.
        result("activate", "");
        assertTrue(badId.messages.isEmpty());
        assertTrue(otherType.messages.isEmpty());

        // A page at another path gets no reply, while the root page with a query string does.
        pages.webView.loadUrl("https://orders.example/archive");
        WebMessageChannel.Replies otherPage = post(SCOPE, "clear", "");
        pages.webView.loadUrl("https://orders.example/?tab=open");
        result("clear", "");
        assertTrue(otherPage.messages.isEmpty());
    }
}
