package com.ralnolin.flowline;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralnolin.flowline.stubs.WebMessageChannel;

import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as Android would and acts as its pages. */
final class Pages {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

    WebMessageChannel.Replies post(String bridge, String origin, String message) {
        return WebMessageChannel.post(webView, bridge, origin, true, message);
    }

    /** The first reply, once worker threads and the main looper have delivered it. */
    static JSONObject reply(WebMessageChannel.Replies replies) throws JSONException {
        await(() -> !replies.messages.isEmpty());
        return new JSONObject(replies.messages.get(0));
    }

    /** Runs the main looper, letting other threads work in between, until the condition holds. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(5);
            } catch (InterruptedException exception) {
                throw new AssertionError(exception);
            }
        }
    }
}
