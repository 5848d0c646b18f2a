/*
 * Lets pages from one fixed HTTPS origin inside a WebView sign in with passkeys and register new
 * ones through the Android Credential Manager. The constructor registers a web message listener.
 * Each JSON message is checked and turned into a Credential Manager get or create call. The answer
 * goes back on the same reply proxy as a JSON object that repeats the caller's id and carries
 * either the credential JSON or an error code. Only one request runs at a time: the pending field
 * holds it, and finish, cancel and the timeout each clear it, so whichever ends the request first
 * wins and any later result is dropped.
 */
package com.ralnolin.flowline;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.CreateCredentialCancellationException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException;
import androidx.credentials.exceptions.CreateCredentialProviderConfigurationException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

final class PasskeyBridge {
    private static final String TAG = "FlowlinePasskey";
    private static final String BRIDGE_NAME = "FlowlinePasskey";
    private static final String ORIGIN = "https://portal.example";
    private static final String RP_ID = "portal.example";
    /**
     * Two minutes; if Credential Manager has not called back by then, the request's timeout
     * runnable answers "timeout" and cancels the system request.
     */
    private static final long TIMEOUT_MS = 120_000;

    private final Activity activity;
    private final Executor callbackExecutor;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The single in-flight request, or null; finish compares it by identity so that a late
     * callback for a request that has already ended sends nothing.
     */
    private Request pending;

    PasskeyBridge(Activity activity, WebView webView) {
        this.activity = activity;
        // Credential Manager results are delivered through this executor, so they run on the main
        // thread, the same thread as the handler's timeout.
        callbackExecutor = ContextCompat.getMainExecutor(activity);
        // Below API 28 no listener is registered, so the page never gets the bridge object and no
        // request can arrive.
        if (Build.VERSION.SDK_INT < 28) {
            return;
        }
        try {
            // WebView packages without the message listener feature leave the bridge unregistered
            // instead of failing.
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                return;
            }
            // Limiting the listener to ORIGIN lets only matching frames see the bridge object;
            // onMessage still checks the origin again itself.
            WebViewCompat.addWebMessageListener(
                webView,
                BRIDGE_NAME,
                Collections.singleton(ORIGIN),
                this::onMessage
            );
        } catch (RuntimeException error) {
            Log.w(TAG, "Unable to register the system passkey bridge", error);
        }
    }

    private void onMessage(
        WebView ignored,
        WebMessageCompat message,
        Uri sourceOrigin,
        boolean mainFrame,
        JavaScriptReplyProxy reply
    ) {
        // Drops, without any reply, messages from subframes, from anything other than https on the
        // relying-party host with the default or 443 port, non-string payloads, and messages that
        // arrive while the activity is ending.
        if (!mainFrame || !"https".equals(sourceOrigin.getScheme()) ||
            !RP_ID.equals(sourceOrigin.getHost()) || (sourceOrigin.getPort() != -1 && sourceOrigin.getPort() != 443) ||
            activity.isFinishing() || activity.isDestroyed() || message.getType() != WebMessageCompat.TYPE_STRING) {
            return;
        }
        String body = message.getData();
        // Bodies over 128 KiB (131072 chars) are ignored, which bounds the JSON parse.
        if (body == null || body.length() > 128 * 1024) {
            return;
        }
        // id stays 0 until it is parsed, so the catch below replies only when a positive id was
        // read; a malformed body with no usable id gets no answer.
        int id = 0;
        try {
            JSONObject request = new JSONObject(body);
            id = request.getInt("id");
            if (id <= 0) {
                return;
            }
            // A second request while one is pending gets "busy" under its own id, and the pending
            // request is left untouched.
            if (pending != null) {
                send(reply, id, null, "busy");
                return;
            }
            String operation = request.getString("operation");
            // A missing operation or options field throws JSONException, which the catch below
            // answers with "invalid_request".
            JSONObject options = request.getJSONObject("options");
            if (!validOptions(operation, options)) {
                send(reply, id, null, "invalid_request");
                return;
            }
            // pending is set and the timeout is armed before start, because start can call finish
            // synchronously on failure, and finish only acts when pending matches.
            Request started = new Request(reply, id);
            pending = started;
            handler.postDelayed(started.timeout, TIMEOUT_MS);
            // The options object is serialised back to a string, because Credential Manager takes
            // the WebAuthn request as JSON text.
            start(started, operation, options.toString());
        } catch (JSONException error) {
            if (id > 0) {
                send(reply, id, null, "invalid_request");
            }
        }
    }

    /**
     * Accepts get requests bound to RP_ID with required user verification, and create requests
     * bound to RP_ID that demand a platform authenticator, a resident key and user verification.
     * Any other operation, or a missing or empty challenge, fails. optString returns an empty
     * string for missing keys, so absent fields fail the equality checks.
     */
    private static boolean validOptions(String operation, JSONObject options) {
        if (options.optString("challenge").isEmpty()) {
            return false;
        }
        if ("get".equals(operation)) {
            return RP_ID.equals(options.optString("rpId")) &&
                "required".equals(options.optString("userVerification"));
        }
        if (!"create".equals(operation)) {
            return false;
        }
        JSONObject rp = options.optJSONObject("rp");
        JSONObject selection = options.optJSONObject("authenticatorSelection");
        return rp != null && selection != null && RP_ID.equals(rp.optString("id")) &&
            "platform".equals(selection.optString("authenticatorAttachment")) &&
            "required".equals(selection.optString("residentKey")) &&
            "required".equals(selection.optString("userVerification"));
    }

    /**
     * validOptions has already limited the operation to get or create, so the else branch handles
     * create.
     */
    private void start(Request request, String operation, String requestJson) {
        try {
            CredentialManager manager = CredentialManager.create(activity);
            if ("get".equals(operation)) {
                getCredential(manager, request, requestJson);
            } else {
                createCredential(manager, request, requestJson);
            }
        } catch (UnsupportedOperationException error) {
            finish(request, null, "unavailable");
        } catch (RuntimeException error) {
            Log.w(TAG, "Unable to start the system passkey request", error);
            finish(request, null, "failed");
        }
    }

    private void getCredential(CredentialManager manager, Request request, String requestJson) {
        // The WebAuthn JSON is passed on unchanged, with no client data hash and an empty provider
        // set.
        GetCredentialRequest credentialRequest = new GetCredentialRequest.Builder()
            .addCredentialOption(new GetPublicKeyCredentialOption(requestJson, null, Collections.emptySet()))
            .build();
        manager.getCredentialAsync(
            activity,
            credentialRequest,
            request.signal,
            callbackExecutor,
            new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                @Override
                public void onResult(GetCredentialResponse result) {
                    // A result that is not a passkey credential is reported as "failed".
                    if (!(result.getCredential() instanceof PublicKeyCredential)) {
                        finish(request, null, "failed");
                        return;
                    }
                    PublicKeyCredential credential = (PublicKeyCredential) result.getCredential();
                    finish(request, credential.getAuthenticationResponseJson(), null);
                }

                @Override
                public void onError(GetCredentialException error) {
                    // Maps the system error classes to the short codes the page receives; anything
                    // unrecognised becomes "failed".
                    if (error instanceof GetCredentialCancellationException) {
                        finish(request, null, "canceled");
                    } else if (error instanceof NoCredentialException) {
                        finish(request, null, "no_credential");
                    } else if (error instanceof GetCredentialProviderConfigurationException ||
                        error instanceof GetCredentialUnsupportedException) {
                        finish(request, null, "unavailable");
                    } else {
                        // Only the error type is logged, not the message.
                        Log.w(TAG, "System passkey sign-in failed: " + error.getType());
                        finish(request, null, "failed");
                    }
                }
            }
        );
    }

    private void createCredential(CredentialManager manager, Request request, String requestJson) {
        // Only the WebAuthn JSON is supplied; the remaining arguments are null or false.
        CreatePublicKeyCredentialRequest credentialRequest = new CreatePublicKeyCredentialRequest(
            requestJson,
            null,
            false,
            null,
            null,
            false
        );
        manager.createCredentialAsync(
            activity,
            credentialRequest,
            request.signal,
            callbackExecutor,
            new CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>() {
                @Override
                public void onResult(CreateCredentialResponse result) {
                    if (!(result instanceof CreatePublicKeyCredentialResponse)) {
                        finish(request, null, "failed");
                        return;
                    }
                    CreatePublicKeyCredentialResponse response = (CreatePublicKeyCredentialResponse) result;
                    finish(request, response.getRegistrationResponseJson(), null);
                }

                @Override
                public void onError(CreateCredentialException error) {
                    if (error instanceof CreateCredentialCancellationException) {
                        finish(request, null, "canceled");
                    } else if (error instanceof CreateCredentialProviderConfigurationException ||
                        error instanceof CreateCredentialUnsupportedException ||
                        error instanceof CreateCredentialNoCreateOptionException) {
                        finish(request, null, "unavailable");
                    } else {
                        Log.w(TAG, "System passkey registration failed: " + error.getType());
                        finish(request, null, "failed");
                    }
                }
            }
        );
    }

    /**
     * Single exit for a request. It ignores any request that is not the current pending one, so a
     * result that arrives after a timeout or cancel, or a second result, sends nothing. It then
     * clears pending and the timeout, and replies only while the activity is still alive.
     */
    private void finish(Request request, String credentialJson, String error) {
        if (pending != request) {
            return;
        }
        pending = null;
        handler.removeCallbacks(request.timeout);
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            send(request.reply, request.id, credentialJson, error);
        }
    }

    /**
     * Abandons the pending request without replying to the page. Because pending is cleared before
     * the signal is cancelled, the cancellation callback that follows fails the identity check in
     * finish and is dropped.
     */
    void cancel() {
        Request request = pending;
        if (request == null) {
            return;
        }
        pending = null;
        handler.removeCallbacks(request.timeout);
        request.signal.cancel();
    }

    /**
     * Builds {"id": id, "credential": {...}} or {"id": id, "error": code}, parsing the credential
     * string so it is embedded as an object. A JSON or posting failure is only logged, and the
     * page gets no reply.
     */
    private void send(JavaScriptReplyProxy reply, int id, String credentialJson, String error) {
        try {
            JSONObject response = new JSONObject();
            response.put("id", id);
            if (credentialJson != null) {
                response.put("credential", new JSONObject(credentialJson));
            } else {
                response.put("error", error);
            }
            reply.postMessage(response.toString());
        } catch (JSONException | RuntimeException exception) {
            Log.w(TAG, "Unable to reply to the passkey request", exception);
        }
    }

    /**
     * Per-request state: the reply channel and page id, a cancellation signal handed to Credential
     * Manager, and the timeout runnable that onMessage posts.
     */
    private final class Request {
        final JavaScriptReplyProxy reply;
        final int id;
        final CancellationSignal signal = new CancellationSignal();
        /**
         * finish runs first so the page receives "timeout"; cancelling afterwards means the
         * system's cancellation callback finds pending already cleared.
         */
        final Runnable timeout = () -> {
            finish(this, null, "timeout");
            signal.cancel();
        };

        Request(JavaScriptReplyProxy reply, int id) {
            this.reply = reply;
            this.id = id;
        }
    }
}
