/*
 * Stand-in for the WebView's web-message channel (androidx.webkit's WebMessageListener and
 * document-start scripts), which Robolectric's WebView lacks. Registered for every Robolectric run
 * in robolectric.properties. It keeps what the bridges register on a WebView and lets a caller act
 * as the page: post a string message from an origin to a named listener and read the replies.
 */
package com.ralnolin.flowline.stubs;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class WebMessageChannel {
    private static final Map<WebView, Map<String, Listener>> LISTENERS = new WeakHashMap<>();
    private static final Map<WebView, Map<String, Set<String>>> SCRIPTS = new WeakHashMap<>();

    private WebMessageChannel() {}

    private record Listener(Set<String> originRules, WebViewCompat.WebMessageListener listener) {}

    /** Collects what the native side posts back through one message's reply proxy. */
    public static final class Replies extends JavaScriptReplyProxy {
        public final List<String> messages = new CopyOnWriteArrayList<>();

        @Override
        public void postMessage(String message) {
            messages.add(message);
        }

        @Override
        public void postMessage(byte[] message) {
            throw new UnsupportedOperationException("only string replies are used");
        }
    }

    public static Set<String> listenerNames(WebView view) {
        return LISTENERS.getOrDefault(view, Map.of()).keySet();
    }

    /** Each document-start script with the origin rules it was registered for. */
    public static Map<String, Set<String>> documentStartScripts(WebView view) {
        return SCRIPTS.getOrDefault(view, Map.of());
    }

    /**
     * Acts as a page of origin (for example "https://portal.example"): posts data to the listener
     * named name. As in a WebView, a page whose origin no rule allows has no such object, so
     * nothing is delivered.
     */
    public static Replies post(WebView view, String name, String origin, boolean mainFrame, String data) {
        Replies replies = new Replies();
        Listener target = LISTENERS.getOrDefault(view, Map.of()).get(name);
        if (target != null && (target.originRules().contains("*") || target.originRules().contains(origin))) {
            target.listener().onPostMessage(view, new WebMessageCompat(data), Uri.parse(origin), mainFrame, replies);
        }
        return replies;
    }

    @Implements(value = WebViewCompat.class, isInAndroidSdk = false)
    public static class ShadowWebViewCompat {
        @Implementation
        protected static void addWebMessageListener(
                WebView view, String name, Set<String> originRules, WebViewCompat.WebMessageListener listener) {
            Map<String, Listener> listeners = LISTENERS.computeIfAbsent(view, key -> new LinkedHashMap<>());
            if (listeners.containsKey(name)) throw new IllegalArgumentException(name + " is already registered");
            listeners.put(name, new Listener(Set.copyOf(originRules), listener));
        }

        @Implementation
        protected static ScriptHandler addDocumentStartJavaScript(WebView view, String script, Set<String> originRules) {
            Map<String, Set<String>> scripts = SCRIPTS.computeIfAbsent(view, key -> new LinkedHashMap<>());
            scripts.put(script, Set.copyOf(originRules));
            return () -> scripts.remove(script);
        }
    }

    @Implements(value = WebViewFeature.class, isInAndroidSdk = false)
    public static class ShadowWebViewFeature {
        @Implementation
        protected static boolean isFeatureSupported(String feature) {
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature)
                    || WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature);
        }
    }
}
