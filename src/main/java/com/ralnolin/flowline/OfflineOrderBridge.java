/*
 * Gives page scripts a local, scope-partitioned order cache through a WebView message listener.
 * String messages from the main frame of the allowed origin are handed to one background thread.
 * There each message is parsed as a JSON command carrying id, type, scope and operation,
 * validated, and run against a Room database that is opened on first use. The outcome goes back
 * through the reply proxy as a JSON envelope posted from the main thread. An "activate" command
 * must come first for a scope: it deletes every other scope's rows and inserts the marker row that
 * lets later writes into that scope land.
 */
package com.ralnolin.flowline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import androidx.room.Room;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OfflineOrderBridge {
    private static final String NAME = "FlowlineOfflineOrdersNative";
    private static final String CHANNEL = "flowline-offline-orders";
    private static final String ORIGIN = "https://orders.example";
    /**
     * Upper bound on incoming messages (32 MiB); register compares it against the string's char
     * count.
     */
    private static final int OFFLINE_ORDER_MAX_ENVELOPE_BYTES = 33554432;
    /**
     * Caps both the rows accepted by one "put" and the page size of "list".
     */
    private static final int OFFLINE_ORDER_MAX_WRITE_ITEMS = 100;
    /**
     * 2^53 - 1, the largest integer a JavaScript number holds exactly, so ids and timestamps
     * survive the round trip through the page.
     */
    private static final long OFFLINE_ORDER_MAX_ID = 9007199254740991L;
    /**
     * A single thread runs every command in arrival order and is the only thread that assigns or
     * reads database.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Scope strings look like "12:admin:true:false:" or "12:admin:true:false:7", because the
     * trailing digit group may be empty.
     */
    private static final Pattern SCOPE = Pattern.compile("\\d+:(admin|frontdesk|customer|production|warehouse):(true|false):(true|false):\\d*");
    /**
     * Accepts ids such as "abc123-7"; uppercase letters or extra dashes are rejected.
     */
    private static final Pattern MESSAGE_ID = Pattern.compile("[a-z0-9]+-[0-9]+");
    /**
     * Created lazily in handle; only the worker thread touches it, so no locking is needed.
     */
    private static OfflineOrderDatabase database;

    /**
     * Does nothing when the WebView lacks message-listener support. The application context is
     * kept so the listener does not hold on to the caller's context.
     */
    static void register(Context context, WebView webView) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        Context safeContext = context.getApplicationContext();
        try {
            WebViewCompat.addWebMessageListener(webView, NAME, Collections.singleton(ORIGIN), (view, message, sourceOrigin, mainFrame, reply) -> {
                // Messages from subframes and non-string messages are dropped without a reply.
                if (!mainFrame || message.getType() != WebMessageCompat.TYPE_STRING) return;
                String source = view.getUrl();
                // The WebView already filters by origin; this also requires the page itself to be
                // the origin root, e.g. "/", "/?x" or "/#y", so a page at "/orders" gets no
                // access.
                if (source == null || !(source.equals(ORIGIN + "/") || source.startsWith(ORIGIN + "/?") || source.startsWith(ORIGIN + "/#"))) return;
                String payload = message.getData();
                // Null or oversized payloads are dropped silently; no reply is sent, because the
                // id is still unknown.
                if (payload == null || payload.length() > OFFLINE_ORDER_MAX_ENVELOPE_BYTES) return;
                WORKER.execute(() -> handle(safeContext, payload, reply));
            });
        } catch (RuntimeException exception) {
            Log.w(NAME, "Unable to register offline order storage", exception);
        }
    }

    /**
     * id stays null until it is read, so a payload that is not JSON or has no id never gets a
     * reply.
     */
    private static void handle(Context context, String payload, JavaScriptReplyProxy reply) {
        String id = null;
        try {
            JSONObject command = new JSONObject(payload);
            id = command.getString("id");
            // A wrong type or a malformed id ends the command with no reply, while later failures
            // reply with ok=false.
            if (!CHANNEL.equals(command.getString("type")) || !MESSAGE_ID.matcher(id).matches()) return;
            String scope = command.getString("scope");
            if (!SCOPE.matcher(scope).matches()) throw new IllegalArgumentException();
            // The database file sits in the no-backup directory, so it is excluded from automatic
            // backups.
            if (database == null) {
                database = Room.databaseBuilder(context, OfflineOrderDatabase.class, new File(context.getNoBackupFilesDir(), "offline-orders.db").getAbsolutePath()).build();
            }
            Object result = execute(command, scope);
            send(reply, id, true, result);
        } catch (Exception exception) {
            Log.w(NAME, "Offline order storage operation failed", exception);
            // The id is checked again because a failure while reading "type" can leave an id set
            // that was never matched; e.g. id "X" with no type gets no reply.
            if (id != null && MESSAGE_ID.matcher(id).matches()) send(reply, id, false, JSONObject.NULL);
        }
    }

    /**
     * Any missing or mistyped field throws JSONException, which handle turns into an ok=false
     * reply.
     */
    private static Object execute(JSONObject command, String scope) throws JSONException {
        OfflineOrderDao dao = database.orders();
        switch (command.getString("operation")) {
            case "activate":
                // Deleting the other scopes and inserting this scope's marker row happen together
                // or not at all.
                database.runInTransaction(() -> {
                    dao.clearOtherScopes(scope);
                    dao.activate(scope);
                });
                return JSONObject.NULL;
            case "put": {
                JSONArray rows = command.getJSONArray("rows");
                // Oversized batches are rejected before anything is written.
                if (rows.length() > OFFLINE_ORDER_MAX_WRITE_ITEMS) throw new IllegalArgumentException();
                // All rows of a batch commit together. The JSONException is rewrapped as an
                // unchecked exception because the transaction body cannot throw checked
                // exceptions; throwing aborts the transaction and reaches handle's catch.
                database.runInTransaction(() -> {
                    try {
                        for (int index = 0; index < rows.length(); index++) {
                            JSONObject row = rows.getJSONObject(index);
                            // orderId and savedAt must be at least 1. dao.put silently skips rows
                            // whose scope is not activated or whose stored copy is newer, so
                            // ok=true does not mean every row was written.
                            dao.put(scope, kind(row), number(row, "orderId", 1), number(row, "savedAt", 1), row.getString("searchText"), row.getString("payload"));
                        }
                    } catch (JSONException exception) {
                        throw new IllegalArgumentException(exception);
                    }
                });
                return JSONObject.NULL;
            }
            case "get": {
                // Unlike list, get returns the full payload, including detail payloads.
                OfflineOrderSnapshot row = dao.get(scope, kind(command), number(command, "orderId", 1));
                return row == null ? JSONObject.NULL : json(row);
            }
            case "list": {
                JSONArray rows = new JSONArray();
                // limit is clamped to 1..100, so 0 becomes 1 and 500 becomes 100. "after" is an
                // exclusive orderId cursor starting at 0. An absent query defaults to "", meaning
                // no filter.
                for (OfflineOrderSnapshot row : dao.list(scope, kind(command), number(command, "after", 0), Math.min(OFFLINE_ORDER_MAX_WRITE_ITEMS, Math.max(1, command.getInt("limit"))), command.optString("query", ""))) rows.put(json(row));
                return rows;
            }
            case "clear":
                // This also removes the scope's marker row, so later puts are ignored until the
                // scope is activated again.
                dao.clear(scope);
                return JSONObject.NULL;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Range check is inclusive on both ends; e.g. savedAt 0 with minimum 1 throws
     * IllegalArgumentException.
     */
    private static long number(JSONObject json, String name, long minimum) throws JSONException {
        long value = json.getLong(name);
        if (value < minimum || value > OFFLINE_ORDER_MAX_ID) throw new IllegalArgumentException();
        return value;
    }

    /**
     * Only "summary" and "detail" pass, so the page can never read or write the "scope" marker
     * rows.
     */
    private static String kind(JSONObject json) throws JSONException {
        String value = json.getString("kind");
        if (!"summary".equals(value) && !"detail".equals(value)) throw new IllegalArgumentException();
        return value;
    }

    /**
     * scope is left out of the reply; the page already sent it.
     */
    private static JSONObject json(OfflineOrderSnapshot row) throws JSONException {
        return new JSONObject()
                .put("kind", row.kind)
                .put("orderId", row.orderId)
                .put("savedAt", row.savedAt)
                .put("searchText", row.searchText)
                .put("payload", row.payload);
    }

    /**
     * result is JSONObject.NULL, a JSONObject or a JSONArray. If encoding fails, the failure is
     * logged and the page gets nothing.
     */
    private static void send(JavaScriptReplyProxy reply, String id, boolean ok, Object result) {
        try {
            String message = new JSONObject()
                    .put("type", CHANNEL)
                    .put("id", id)
                    .put("ok", ok)
                    .put("result", result)
                    .toString();
            // The envelope is built on the worker, but delivery happens on the main thread.
            MAIN.post(() -> {
                try {
                    reply.postMessage(message);
                } catch (RuntimeException ignored) {
                    // Failures to deliver the reply are ignored.
                }
            });
        } catch (JSONException exception) {
            Log.w(NAME, "Unable to encode offline order response", exception);
        }
    }
}
