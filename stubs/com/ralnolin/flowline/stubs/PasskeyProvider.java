/*
 * Stand-in for the system's credential service and a passkey provider behind it (a sign-in
 * service, not rebuilt): a Robolectric shadow of android.credentials.CredentialManager, which
 * androidx.credentials reaches from SDK 34 on. Registered for every Robolectric run in
 * robolectric.properties. Like the system sheet it holds each request until the caller, acting as
 * the user, confirms or dismisses it; a request's CancellationSignal withdraws it. Passkeys live in
 * memory, and every response is computed from the request JSON it answers.
 */
package com.ralnolin.flowline.stubs;

import android.content.Context;
import android.credentials.CreateCredentialException;
import android.credentials.CreateCredentialRequest;
import android.credentials.CreateCredentialResponse;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;

import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class PasskeyProvider {
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    private static final List<Passkey> PASSKEYS = new ArrayList<>();
    private static Sheet sheet;

    private record Passkey(String rpId, String id, String userHandle, KeyPair keys) {}

    private record Sheet(boolean create, String requestJson, String origin, Executor executor, OutcomeReceiver<?, ?> receiver) {}

    /** Forgets every passkey and any request still held, for a new test. */
    public static void reset() {
        PASSKEYS.clear();
        sheet = null;
    }

    public static boolean showing() {
        return sheet != null;
    }

    @Implementation
    protected void createCredential(Context context, CreateCredentialRequest request, CancellationSignal signal,
            Executor executor, OutcomeReceiver<CreateCredentialResponse, CreateCredentialException> receiver) {
        hold(new Sheet(true, request.getCredentialData().getString(CreatePublicKeyCredentialRequest.BUNDLE_KEY_REQUEST_JSON),
                origin(context, request.getOrigin()), executor, receiver), signal);
    }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> receiver) {
        // Only the first credential option's request JSON is read and any further options are
        // ignored, whereas the system's CredentialManager passes every option in the request on to
        // its providers.
        String json = request.getCredentialOptions().get(0).getCredentialRetrievalData()
                .getString(GetPublicKeyCredentialOption.BUNDLE_KEY_REQUEST_JSON);
        hold(new Sheet(false, json, origin(context, request.getOrigin()), executor, receiver), signal);
    }

    private static void hold(Sheet held, CancellationSignal signal) {
        sheet = held;
        if (signal != null) signal.setOnCancelListener(() -> {
            if (sheet == held) sheet = null;
        });
    }

    /**
     * An app's calls carry its apk-key-hash origin. Robolectric's package has no signing
     * certificate, so the hash is taken over the package name.
     */
    private static String origin(Context context, String given) {
        if (given != null) return given;
        return "android:apk-key-hash:" + encode(sha256(context.getPackageName().getBytes(StandardCharsets.UTF_8)));
    }

    /** The user dismisses the sheet: the caller gets a cancellation. */
    public static void dismiss() {
        Sheet held = take();
        answer(held, held.create
                ? new CreateCredentialException(CreateCredentialException.TYPE_USER_CANCELED, "dismissed")
                : new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "dismissed"), true);
    }

    /**
     * The user confirms: create makes a passkey for rp.id and answers a registration response; get
     * signs in with the latest passkey made for rpId.
     */
    public static void confirm() throws JSONException, GeneralSecurityException {
        Sheet held = take();
        JSONObject options = new JSONObject(held.requestJson);
        byte[] clientData = new JSONObject().put("type", held.create ? "webauthn.create" : "webauthn.get")
                .put("challenge", options.getString("challenge")).put("origin", held.origin)
                .toString().getBytes(StandardCharsets.UTF_8);
        Bundle data = new Bundle();
        if (held.create) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            byte[] id = new byte[16];
            new SecureRandom().nextBytes(id);
            Passkey passkey = new Passkey(options.getJSONObject("rp").getString("id"), encode(id),
                    options.getJSONObject("user").getString("id"), generator.generateKeyPair());
            PASSKEYS.add(passkey);
            // The registration response has no attestationObject, although a WebAuthn
            // authenticator's attestation response always includes one.
            JSONObject response = new JSONObject().put("clientDataJSON", encode(clientData))
                    .put("authenticatorData", encode(authenticatorData(passkey.rpId)))
                    .put("publicKey", encode(passkey.keys.getPublic().getEncoded()))
                    .put("publicKeyAlgorithm", -7)
                    .put("transports", new JSONArray().put("internal"));
            data.putString(CreatePublicKeyCredentialResponse.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON, credential(passkey, response));
            answer(held, new CreateCredentialResponse(data), false);
            return;
        }
        String rpId = options.getString("rpId");
        Passkey found = null;
        // The loop keeps the last match, so the newest passkey made for rpId signs. The request's
        // allowCredentials list is never read, whereas a WebAuthn authenticator picks only from
        // the listed credential ids when that list is non-empty.
        for (Passkey passkey : PASSKEYS) {
            if (passkey.rpId.equals(rpId)) {
                found = passkey;
            }
        }
        if (found == null) {
            answer(held, new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no passkey for " + rpId), true);
            return;
        }
        byte[] authenticatorData = authenticatorData(rpId);
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(found.keys.getPrivate());
        signature.update(authenticatorData);
        signature.update(sha256(clientData));
        JSONObject response = new JSONObject().put("clientDataJSON", encode(clientData))
                .put("authenticatorData", encode(authenticatorData))
                .put("signature", encode(signature.sign()))
                .put("userHandle", found.userHandle);
        data.putString(PublicKeyCredential.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON, credential(found, response));
        answer(held, new GetCredentialResponse(new Credential(PublicKeyCredential.TYPE_PUBLIC_KEY_CREDENTIAL, data)), false);
    }

    private static Sheet take() {
        Sheet held = sheet;
        if (held == null) throw new IllegalStateException("no credential request is showing");
        sheet = null;
        return held;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void answer(Sheet held, Object outcome, boolean error) {
        OutcomeReceiver receiver = held.receiver;
        held.executor.execute(() -> {
            if (error) receiver.onError((Throwable) outcome);
            else receiver.onResult(outcome);
        });
    }

    private static String credential(Passkey passkey, JSONObject response) throws JSONException {
        return new JSONObject().put("id", passkey.id).put("rawId", passkey.id).put("type", "public-key")
                .put("authenticatorAttachment", "platform").put("response", response)
                .put("clientExtensionResults", new JSONObject()).toString();
    }

    /** rpIdHash, flags (user present and verified) and a zero signature counter. */
    private static byte[] authenticatorData(String rpId) {
        // The 37 bytes are a 32-byte rpIdHash, one flag byte and a four-byte signature counter
        // that stays zero. Unlike a WebAuthn authenticator's registration data, no attested
        // credential data follows, even though create uses these same bytes.
        return ByteBuffer.allocate(37).put(sha256(rpId.getBytes(StandardCharsets.UTF_8))).put((byte) 0x05).putInt(0).array();
    }

    private static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, FLAGS);
    }
}
