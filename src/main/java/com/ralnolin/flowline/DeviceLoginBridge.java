/*
 * Lets a web page served from one fixed HTTPS host list, enroll, use and remove biometric-bound
 * signing keys held in the Android keystore, through a web message channel on the WebView. Each
 * message is parsed on the main thread by onMessage, and only one request runs at a time, held in
 * the shared pending field. Keystore and file work runs on one background worker, and its results
 * are posted back to the main handler. Enrollment takes two steps: "create" makes a key and
 * returns an attested signature, then "remember" must name that same credential within the timeout
 * to save a label, or the key is deleted. The labels file is the record of which keys are bound,
 * and a key without a label is removed when its request ends and by a startup sweep.
 */
package com.ralnolin.flowline;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DeviceLoginBridge {
    private static final String TAG = "FlowlineDeviceLogin";
    private static final String HOST = "login.example";
    private static final String ORIGIN = "https://" + HOST;
    private static final String KEY_PREFIX = "flowline-device-login-v1-";
    private static final String STORE = "AndroidKeyStore";
    private static final int STRONG = BiometricManager.Authenticators.BIOMETRIC_STRONG;
    /**
     * Used both as the limit for each request and as the window between a successful "create" and
     * its "remember": 90 seconds.
     */
    private static final long TIMEOUT_MS = 90_000L;
    /**
     * URL-safe, unpadded and single-line Base64, used for challenges, signatures and certificate
     * encodings alike.
     */
    private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    /**
     * Credential ids are 20 to 80 characters from the base64url alphabet; the id is appended to
     * KEY_PREFIX to form the keystore alias and is also the key in the labels JSON.
     */
    private static final Pattern CREDENTIAL_ID = Pattern.compile("[A-Za-z0-9_-]{20,80}");
    /**
     * 43 unpadded base64url characters carry 258 bits, which is 32 bytes plus 2 spare bits;
     * validChallenge rejects strings whose spare bits are set.
     */
    private static final Pattern CHALLENGE = Pattern.compile("[A-Za-z0-9_-]{43}");
    /**
     * A single thread, so keystore and label-file tasks run one at a time in the order they were
     * queued.
     */
    private static final ExecutorService KEY_WORKER = Executors.newSingleThreadExecutor();
    /**
     * Static, so the orphan sweep is queued at most once per process, by the first bridge that
     * manages to register its listener.
     */
    private static boolean didScheduleOrphanCleanup;

    private final FragmentActivity activity;
    private final AtomicFile labelsFile;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks can find and cancel the timer that
     * postDelayed queued.
     */
    private final Runnable enrollmentTimeout = this::discardEnrollment;
    /**
     * The one request in flight, or null when idle; callbacks compare against it by identity to
     * drop late results from a finished request.
     */
    private Request pending;
    /**
     * Id of a key that was created and signed with but has no label yet; it is cleared by
     * "remember", by a new "create", by "forget", by cancel, or when the timeout fires.
     */
    private String pendingEnrollment;

    DeviceLoginBridge(FragmentActivity activity, WebView webView) {
        this.activity = activity;
        // Kept in the no-backup directory, so a restore cannot bring back labels for keystore keys
        // that are not on the device.
        labelsFile = new AtomicFile(new File(activity.getNoBackupFilesDir(), "device-login-labels.json"));
        try {
            // Without listener support the bridge stays inert, and no orphan sweep is scheduled.
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
            // The page sees the object as FlowlineDeviceLogin, and only frames whose origin
            // matches ORIGIN get it.
            WebViewCompat.addWebMessageListener(
                    webView, "FlowlineDeviceLogin", Collections.singleton(ORIGIN), this::onMessage);
        } catch (RuntimeException exception) {
            Log.w(TAG, "Unable to register device login bridge", exception);
            return;
        }
        if (!didScheduleOrphanCleanup) {
            didScheduleOrphanCleanup = true;
            KEY_WORKER.execute(this::cleanOrphanKeys);
        }
    }

    private void onMessage(
            WebView view,
            WebMessageCompat message,
            Uri sourceOrigin,
            boolean isMainFrame,
            JavaScriptReplyProxy reply) {
        // Checks the origin again on every message: only the main frame, https, the exact host,
        // and either no explicit port (-1) or 443. Messages are also ignored while the activity is
        // closing, and any non-string message is dropped.
        if (!isMainFrame || !"https".equals(sourceOrigin.getScheme())
                || !HOST.equals(sourceOrigin.getHost())
                || (sourceOrigin.getPort() != -1 && sourceOrigin.getPort() != 443)
                || activity.isFinishing() || activity.isDestroyed()
                || message.getType() != WebMessageCompat.TYPE_STRING) return;
        String data = message.getData();
        // Drops payloads over 8192 characters before any JSON parsing.
        if (data == null || data.length() > 8192) return;
        // Stays 0 until a valid id is read, so a JSON error before that point gets no reply at
        // all.
        int id = 0;
        try {
            JSONObject request = new JSONObject(data);
            id = request.getInt("id");
            if (id <= 0) return;
            // A second request while one is pending gets "busy" and leaves the running request
            // untouched.
            if (pending != null) {
                send(reply, id, null, "busy");
                return;
            }
            String operation = request.getString("operation");
            // Availability is answered at once and never occupies pending.
            if ("availability".equals(operation)) {
                String reason = biometricUnavailableReason();
                JSONObject response = new JSONObject().put("available", reason == null);
                if (reason != null) response.put("reason", reason);
                send(reply, id, response, null);
                return;
            }
            Request current = new Request(reply, id);
            // optString yields an empty string when the field is absent, and an empty string fails
            // CREDENTIAL_ID, so a missing id is rejected.
            String credentialId = request.optString("credentialId");
            switch (operation) {
                case "list":
                    begin(current);
                    work(current, this::listDevices, result -> finish(current, result, null));
                    return;
                case "create":
                case "get": {
                    String challenge = request.optString("challenge");
                    if (!CREDENTIAL_ID.matcher(credentialId).matches() || !validChallenge(challenge)) {
                        send(reply, id, null, "invalid_request");
                        return;
                    }
                    String reason = biometricUnavailableReason();
                    if (reason != null) {
                        send(reply, id, null, reason);
                        return;
                    }
                    boolean create = "create".equals(operation);
                    // A new "create" first drops any earlier key that was signed but never
                    // labelled.
                    if (create) discardEnrollment();
                    begin(current);
                    // The key is loaded or generated on the worker; the prompt is then shown on
                    // the main thread once the Signature is ready.
                    work(current, () -> prepareSigning(current, credentialId, challenge, create),
                            signing -> authenticate(current, signing));
                    return;
                }
                case "remember": {
                    String label = request.optString("label").trim();
                    // "remember" is accepted only for the exact id of the last successful
                    // "create". The label is trimmed and must be 1 to 128 characters.
                    if (!credentialId.equals(pendingEnrollment) || label.isEmpty() || label.length() > 128) {
                        send(reply, id, null, "invalid_request");
                        return;
                    }
                    pendingEnrollment = null;
                    handler.removeCallbacks(enrollmentTimeout);
                    // If rememberDevice fails, stop finds no label for this id and deletes the
                    // key; if it succeeds, the saved label keeps the key.
                    current.provisionalKeyId = credentialId;
                    begin(current);
                    work(current, () -> rememberDevice(credentialId, label), result -> finish(current, result, null));
                    return;
                }
                case "forget":
                    if (!CREDENTIAL_ID.matcher(credentialId).matches()) {
                        send(reply, id, null, "invalid_request");
                        return;
                    }
                    // Forgetting the pending enrollment clears that state and its timer first.
                    if (credentialId.equals(pendingEnrollment)) discardEnrollment();
                    begin(current);
                    work(current, () -> forgetDevice(credentialId), result -> finish(current, result, null));
                    return;
                default:
                    send(reply, id, null, "invalid_request");
            }
        } catch (JSONException exception) {
            if (id > 0) send(reply, id, null, "invalid_request");
        }
    }

    /**
     * Returns null when strong biometrics may be usable, "not_enrolled" when none are enrolled,
     * and "unavailable" otherwise, including when the query throws. STATUS_UNKNOWN counts as
     * usable, so the prompt itself decides.
     */
    private String biometricUnavailableReason() {
        try {
            int availability = BiometricManager.from(activity).canAuthenticate(STRONG);
            if (availability == BiometricManager.BIOMETRIC_SUCCESS
                    || availability == BiometricManager.BIOMETRIC_STATUS_UNKNOWN) {
                return null;
            }
            if (availability == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                return "not_enrolled";
            }
        } catch (RuntimeException exception) {
            Log.w(TAG, "Unable to query strong biometric availability", exception);
        }
        return "unavailable";
    }

    /**
     * Besides the pattern, the string must decode to 32 bytes and re-encode to the same text. This
     * fails when the two spare bits in the last character are nonzero.
     */
    private static boolean validChallenge(String challenge) {
        if (!CHALLENGE.matcher(challenge).matches()) return false;
        byte[] bytes = Base64.decode(challenge, BASE64_FLAGS);
        return bytes.length == 32 && challenge.equals(Base64.encodeToString(bytes, BASE64_FLAGS));
    }

    /**
     * Builds the Signature and payload for a prompt. For "create" it first generates an attested
     * key and exports its chain. For "get" it requires an existing label for the id. Any
     * LoginError message becomes the reply's error reason.
     */
    private Signing prepareSigning(
            Request request, String credentialId, String challenge, boolean create)
            throws GeneralSecurityException, IOException, JSONException, LoginError {
        KeyStore keyStore = loadKeys();
        String alias = KEY_PREFIX + credentialId;
        JSONArray chain = null;
        if (create) {
            // An existing alias is refused so that "create" cannot replace a key that is already
            // bound.
            if (keyStore.containsAlias(alias)) throw new LoginError("invalid_request");
            // Set before generation, so that on any later failure or timeout, stop deletes the
            // half-made key.
            request.provisionalKeyId = credentialId;
            try {
                generateKey(alias, challenge);
            } catch (ProviderException exception) {
                Log.w(TAG, "Secure device key generation is unavailable", exception);
                throw new LoginError("unavailable");
            }
            java.security.cert.Certificate[] certificates = keyStore.getCertificateChain(alias);
            // The attested chain must hold at least a leaf and an issuer, and at most 8
            // certificates.
            if (certificates == null || certificates.length < 2 || certificates.length > 8) {
                throw new LoginError("unavailable");
            }
            chain = new JSONArray();
            for (java.security.cert.Certificate certificate : certificates) {
                chain.put(Base64.encodeToString(certificate.getEncoded(), BASE64_FLAGS));
            }
        } else if (!loadLabels().has(credentialId)) {
            throw new LoginError("no_credential");
        }
        // Android keystore entries take no password, hence null.
        Key key = keyStore.getKey(alias, null);
        if (!(key instanceof PrivateKey)) throw new LoginError("no_credential");
        PrivateKey privateKey = (PrivateKey) key;
        // For a new key, checks that it lives in secure hardware and that hardware enforces user
        // authentication; otherwise the reply is "unavailable" and stop removes the key.
        if (create) {
            KeyFactory factory = KeyFactory.getInstance(privateKey.getAlgorithm(), STORE);
            KeyInfo keyInfo = factory.getKeySpec(privateKey, KeyInfo.class);
            if (!keyInfo.isInsideSecureHardware()
                    || !keyInfo.isUserAuthenticationRequirementEnforcedBySecureHardware()) {
                throw new LoginError("unavailable");
            }
        }
        // Initialized before authentication; the key can only sign after the prompt succeeds with
        // this Signature as its CryptoObject.
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(privateKey);
        String action = create ? "register" : "login";
        // The signed text binds action, id and challenge, for example
        // "flowline-device-login:v1:login:" followed by the id, a colon and the 43-character
        // challenge.
        byte[] payload = ("flowline-device-login:v1:" + action + ":" + credentialId + ":" + challenge)
                .getBytes(StandardCharsets.UTF_8);
        return new Signing(signature, payload, chain);
    }

    /**
     * Generates a P-256 signing key whose attestation challenge is the decoded 32-byte challenge.
     * The key needs user authentication and is invalidated when new biometrics are enrolled.
     */
    private static void generateKey(String alias, String challenge) throws GeneralSecurityException {
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                alias, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setAttestationChallenge(Base64.decode(challenge, BASE64_FLAGS))
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true);
        // From Android R, timeout 0 with AUTH_BIOMETRIC_STRONG requires a strong biometric for
        // each use; earlier versions get per-use authentication through validity -1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
        } else {
            builder.setUserAuthenticationValidityDurationSeconds(-1);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, STORE);
        generator.initialize(builder.build());
        generator.generateKeyPair();
    }

    /**
     * Runs on the main thread as the success step after prepareSigning. A non-null certificate
     * chain marks this as a "create".
     */
    private void authenticate(Request request, Signing signing) {
        boolean create = signing.certificateChain() != null;
        // The prompt is not attempted unless the activity is resumed; the request ends as
        // "canceled".
        if (!activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            finish(request, null, "canceled");
            return;
        }
        try {
            request.prompt = new BiometricPrompt(
                    activity, ContextCompat.getMainExecutor(activity),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            // Ignores a success that arrives after this request ended through
                            // timeout, cancel or an error.
                            if (pending != request) return;
                            Signature readySignature = result.getCryptoObject() == null
                                    ? null : result.getCryptoObject().getSignature();
                            if (readySignature == null) {
                                finish(request, null, "failed");
                                return;
                            }
                            // Signing runs on the worker, and the reply is posted back only if
                            // this request is still pending.
                            work(request, () -> {
                                readySignature.update(signing.payload());
                                JSONObject response = new JSONObject()
                                        .put("signature", Base64.encodeToString(readySignature.sign(), BASE64_FLAGS));
                                if (create) response.put("certificateChain", signing.certificateChain());
                                return response;
                            }, response -> {
                                // Moves the key from provisional to pending enrollment before
                                // finish, so stop does not delete it. The enrollment timer then
                                // gives the page TIMEOUT_MS to send "remember".
                                if (create) {
                                    pendingEnrollment = request.provisionalKeyId;
                                    request.provisionalKeyId = null;
                                    handler.postDelayed(enrollmentTimeout, TIMEOUT_MS);
                                }
                                finish(request, response, null);
                            });
                        }

                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            // finish ignores this when the request has already ended, including
                            // the ERROR_CANCELED raised by stop's own cancelAuthentication.
                            finish(request, null, biometricError(errorCode));
                        }
                    });
            BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(create ? "绑定云帆本机登录" : "确认登录云帆")
                    .setSubtitle("请使用系统指纹或人脸验证")
                    .setAllowedAuthenticators(STRONG)
                    .setNegativeButtonText("取消")
                    .build();
            // The CryptoObject ties the successful authentication to this Signature, which unlocks
            // the key for signing.
            request.prompt.authenticate(info, new BiometricPrompt.CryptoObject(signing.signature()));
        } catch (RuntimeException exception) {
            Log.w(TAG, "Unable to open system biometric prompt", exception);
            finish(request, null, "unavailable");
        }
    }

    /**
     * Maps prompt error codes to the reasons sent to the page; any code not listed becomes
     * "failed".
     */
    private static String biometricError(int code) {
        switch (code) {
            case BiometricPrompt.ERROR_USER_CANCELED:
            case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
            case BiometricPrompt.ERROR_CANCELED:
                return "canceled";
            case BiometricPrompt.ERROR_TIMEOUT:
                return "timeout";
            case BiometricPrompt.ERROR_LOCKOUT:
            case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                return "lockout";
            case BiometricPrompt.ERROR_NO_BIOMETRICS:
                return "not_enrolled";
            case BiometricPrompt.ERROR_HW_UNAVAILABLE:
            case BiometricPrompt.ERROR_HW_NOT_PRESENT:
            case BiometricPrompt.ERROR_SECURITY_UPDATE_REQUIRED:
                return "unavailable";
            default:
                return "failed";
        }
    }

    /**
     * The Android keystore takes no load parameter, so load(null) only prepares it for use.
     */
    private static KeyStore loadKeys() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(STORE);
        keyStore.load(null);
        return keyStore;
    }

    /**
     * Lists only labelled ids that are well formed and whose key still exists; stale labels are
     * hidden but not removed.
     */
    private JSONObject listDevices() throws GeneralSecurityException, IOException, JSONException {
        KeyStore keyStore = loadKeys();
        JSONObject labels = loadLabels();
        JSONArray devices = new JSONArray();
        Iterator<String> keys = labels.keys();
        while (keys.hasNext()) {
            String id = keys.next();
            if (CREDENTIAL_ID.matcher(id).matches() && keyStore.containsAlias(KEY_PREFIX + id)) {
                devices.put(new JSONObject().put("id", id).put("label", labels.getString(id)));
            }
        }
        return new JSONObject().put("devices", devices);
    }

    /**
     * Saves the label only if the key exists; an existing label for the same id is overwritten.
     */
    private JSONObject rememberDevice(String id, String label)
            throws GeneralSecurityException, IOException, JSONException, LoginError {
        if (!loadKeys().containsAlias(KEY_PREFIX + id)) throw new LoginError("no_credential");
        JSONObject labels = loadLabels();
        writeLabels(labels.put(id, label));
        return new JSONObject();
    }

    /**
     * Deletes the key first, then rewrites the labels file only when an entry was actually
     * removed.
     */
    private JSONObject forgetDevice(String id)
            throws GeneralSecurityException, IOException, JSONException {
        loadKeys().deleteEntry(KEY_PREFIX + id);
        JSONObject labels = loadLabels();
        if (labels.remove(id) != null) writeLabels(labels);
        return new JSONObject();
    }

    /**
     * Reads the whole labels file as one JSON object. A file that was never written yields an
     * empty object, but a read failure on an existing file is rethrown.
     */
    private JSONObject loadLabels() throws IOException, JSONException {
        try (FileInputStream input = labelsFile.openRead();
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048];
            int read;
            while ((read = input.read(buffer)) != -1) bytes.write(buffer, 0, read);
            return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } catch (FileNotFoundException exception) {
            if (labelsFile.getBaseFile().exists()) throw exception;
            return new JSONObject();
        }
    }

    /**
     * AtomicFile writes to a new file and swaps it in on finishWrite; failWrite on an I/O error
     * leaves the previous labels intact.
     */
    private void writeLabels(JSONObject labels) throws IOException {
        FileOutputStream output = labelsFile.startWrite();
        try {
            output.write(labels.toString().getBytes(StandardCharsets.UTF_8));
            labelsFile.finishWrite(output);
        } catch (IOException exception) {
            labelsFile.failWrite(output);
            throw exception;
        }
    }

    /**
     * Deletes every alias under KEY_PREFIX that has no label, such as keys left when the process
     * ended mid-enrollment; aliases of other keys are skipped.
     */
    private void cleanOrphanKeys() {
        try {
            KeyStore keyStore = loadKeys();
            JSONObject labels = loadLabels();
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (!alias.startsWith(KEY_PREFIX)) continue;
                String id = alias.substring(KEY_PREFIX.length());
                if (!labels.has(id)) keyStore.deleteEntry(alias);
            }
        } catch (GeneralSecurityException | IOException | JSONException exception) {
            Log.w(TAG, "Unable to clean unbound device keys", exception);
        }
    }

    /**
     * A null id does nothing, and a labelled id keeps its key; only unbound keys are deleted.
     */
    private void removeUnboundKey(String id) {
        try {
            if (id == null || loadLabels().has(id)) return;
            loadKeys().deleteEntry(KEY_PREFIX + id);
        } catch (GeneralSecurityException | IOException | JSONException exception) {
            Log.w(TAG, "Unable to discard unbound device key", exception);
        }
    }

    /**
     * Marks the request as in flight and starts its timeout; every path must end in finish or stop
     * to clear both.
     */
    private void begin(Request request) {
        pending = request;
        handler.postDelayed(request.timeout, TIMEOUT_MS);
    }

    /**
     * Runs the operation on the worker and posts the outcome to the main thread. A success is
     * delivered only while the request is still pending. LoginError passes its reason through, an
     * invalidated key becomes "key_invalidated", and anything else is logged and becomes "failed".
     */
    private <T> void work(Request request, KeyWork<T> operation, Consumer<T> onSuccess) {
        KEY_WORKER.execute(() -> {
            try {
                T result = operation.run();
                handler.post(() -> {
                    if (pending == request) onSuccess.accept(result);
                });
            } catch (Exception exception) {
                String reason;
                if (exception instanceof LoginError) {
                    reason = exception.getMessage();
                } else if (exception instanceof KeyPermanentlyInvalidatedException) {
                    reason = "key_invalidated";
                } else {
                    Log.w(TAG, "Device login key operation failed", exception);
                    reason = "failed";
                }
                handler.post(() -> finish(request, null, reason));
            }
        });
    }

    /**
     * Identity check makes this idempotent: the first of success, error, timeout or cancel wins.
     * No reply is sent while the activity is closing.
     */
    private void finish(Request request, JSONObject result, String error) {
        if (pending != request) return;
        stop(request);
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            send(request.reply, request.id, result, error);
        }
    }

    /**
     * Clears state and cancels any open prompt. The provisional id is read when the queued task
     * runs, after earlier worker tasks, so a key still being generated is removed too.
     */
    private void stop(Request request) {
        pending = null;
        handler.removeCallbacks(request.timeout);
        if (request.prompt != null) request.prompt.cancelAuthentication();
        KEY_WORKER.execute(() -> removeUnboundKey(request.provisionalKeyId));
    }

    /**
     * Ends the current request without replying to the page and drops any unlabelled enrollment.
     */
    void cancel() {
        Request current = pending;
        if (current != null) stop(current);
        discardEnrollment();
    }

    /**
     * Clears the enrollment and its timer on the main thread, then deletes the key on the worker
     * unless it has been labelled by then.
     */
    private void discardEnrollment() {
        String id = pendingEnrollment;
        pendingEnrollment = null;
        handler.removeCallbacks(enrollmentTimeout);
        if (id != null) KEY_WORKER.execute(() -> removeUnboundKey(id));
    }

    /**
     * Each reply carries the request id with either a result or an error reason. Failures to build
     * or post it are only logged.
     */
    private static void send(JavaScriptReplyProxy reply, int id, JSONObject result, String error) {
        try {
            JSONObject response = new JSONObject().put("id", id);
            if (result != null) response.put("result", result);
            else response.put("error", error);
            reply.postMessage(response.toString());
        } catch (JSONException | RuntimeException exception) {
            Log.w(TAG, "Unable to reply to device login request", exception);
        }
    }

    /**
     * Lets worker tasks throw checked exceptions, which work maps to error reasons.
     */
    private interface KeyWork<T> {
        T run() throws Exception;
    }

    /**
     * certificateChain is non-null only for "create", which authenticate uses to tell the two
     * flows apart.
     */
    private record Signing(Signature signature, byte[] payload, JSONArray certificateChain) {}

    /**
     * Its message is the exact reason string sent back to the page.
     */
    private static final class LoginError extends Exception {
        LoginError(String reason) { super(reason); }
    }

    /**
     * One page request: the reply channel, its id, the prompt once shown, and its own timeout.
     */
    private final class Request {
        final JavaScriptReplyProxy reply;
        final int id;
        BiometricPrompt prompt;
        // Key created for this request; deleted on stop unless a saved label binds it.
        String provisionalKeyId;
        /**
         * Bound to this instance, so stop can cancel exactly this request's timer.
         */
        final Runnable timeout = () -> finish(this, null, "timeout");

        Request(JavaScriptReplyProxy reply, int id) {
            this.reply = reply;
            this.id = id;
        }
    }
}
