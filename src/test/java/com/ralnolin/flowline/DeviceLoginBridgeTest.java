/*
 * Robolectric tests of the device-login bridge as a page uses it: messages are posted on the
 * FlowlineDeviceLogin channel from a login origin, the test biometric sensor is made to succeed or
 * fail, and replies, key store aliases and signatures are checked. Keys are named PREFIX plus the
 * credential id. The tests follow a key from create through remember, list, get and forget, and
 * follow its deletion when the prompt is cancelled, when it is never labelled, or when it is found
 * without a label at start.
 */
package com.ralnolin.flowline;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.ralnolin.flowline.stubs.BiometricSensor;
import com.ralnolin.flowline.stubs.WebMessageChannel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceLoginBridgeTest {
    /**
     * Alias prefix of the bridge's keys; start-up cleanup touches only aliases beginning with it.
     */
    private static final String PREFIX = "flowline-device-login-v1-";
    private static final String DEVICE = "device-0123456789abcdef";
    /**
     * A 43-character base64url challenge that the bridge accepts; the same length with a different
     * last character is refused.
     */
    private static final String CHALLENGE = "Zm9vZm9vZm9vZm9vZm9vZm9vZm9vZm9vZm9vZm9vAAA";
    private Pages pages;
    private int nextId;

    /**
     * Created lazily so a test can seed the key store and the label file before the activity and
     * its bridge start.
     */
    private Pages pages() {
        if (pages == null) pages = new Pages();
        return pages;
    }

    private WebMessageChannel.Replies post(String operation, String credentialId, String field, String value) throws Exception {
        // ++nextId gives each message its own id; field, when not null, adds one extra key such as
        // challenge or label.
        JSONObject message = new JSONObject().put("id", ++nextId).put("operation", operation).put("credentialId", credentialId);
        if (field != null) message.put(field, value);
        return pages().post("FlowlineDeviceLogin", "https://login.example", message.toString());
    }

    private static Object answer(WebMessageChannel.Replies replies) throws Exception {
        JSONObject reply = Pages.reply(replies);
        // Success replies carry a result object and failures an error string; callers cast to
        // whichever they expect.
        return reply.has("result") ? reply.getJSONObject("result") : reply.getString("error");
    }

    /** Posts a create or get and lets the prompt that it opens succeed. */
    private Object confirmed(String operation, String credentialId) throws Exception {
        WebMessageChannel.Replies replies = post(operation, credentialId, "challenge", CHALLENGE);
        // The prompt may not be up when post returns, so the test waits for it before making the
        // sensor succeed.
        Pages.await(BiometricSensor::showing);
        BiometricSensor.succeed();
        return answer(replies);
    }

    private static KeyStore keys() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore;
    }

    /**
     * Checks a base64url signature over the UTF-8 bytes of signed, with SHA256withECDSA and the
     * certificate's public key.
     */
    private static boolean verifies(X509Certificate certificate, String signed, String signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(certificate.getPublicKey());
        verifier.update(signed.getBytes(UTF_8));
        return verifier.verify(Base64.getUrlDecoder().decode(signature));
    }

    @Test
    public void pageBindsADeviceThenLogsInWithIt() throws Exception {
        assertEquals(true, ((JSONObject) answer(post("availability", "", null, null))).getBoolean("available"));
        JSONObject created = (JSONObject) confirmed("create", DEVICE);
        JSONArray chain = created.getJSONArray("certificateChain");
        // Creation returns a two-entry chain whose first entry, base64url-encoded DER, is the leaf
        // certificate for the new key.
        assertEquals(2, chain.length());
        X509Certificate leaf = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getUrlDecoder().decode(chain.getString(0))));
        // The register signature covers a fixed prefix, the credential id and the challenge,
        // joined by colons.
        assertTrue(verifies(leaf, "flowline-device-login:v1:register:" + DEVICE + ":" + CHALLENGE, created.getString("signature")));

        // remember stores a label and answers with an empty result object; list then reports each
        // remembered id with its label.
        assertEquals(0, ((JSONObject) answer(post("remember", DEVICE, "label", "Ada's phone"))).length());
        assertEquals("[{\"id\":\"" + DEVICE + "\",\"label\":\"Ada's phone\"}]",
                ((JSONObject) answer(post("list", "", null, null))).getJSONArray("devices").toString());
        JSONObject login = (JSONObject) confirmed("get", DEVICE);
        // Login signs the same form with login in place of register, under the same key, so the
        // leaf from creation verifies it.
        assertTrue(verifies(leaf, "flowline-device-login:v1:login:" + DEVICE + ":" + CHALLENGE, login.getString("signature")));

        answer(post("forget", DEVICE, null, null));
        // After forget the device no longer appears in the list.
        assertEquals(0, ((JSONObject) answer(post("list", "", null, null))).getJSONArray("devices").length());
    }

    @Test
    public void availabilityFollowsTheBiometricManager() throws Exception {
        ShadowBiometricManager manager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        // No enrolled biometric gives reason not_enrolled; with that cleared and authentication
        // refused, the reason is unavailable.
        manager.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        assertEquals("not_enrolled", ((JSONObject) answer(post("availability", "", null, null))).getString("reason"));
        manager.setAuthenticatorType(0);
        manager.setCanAuthenticate(false);
        assertEquals("unavailable", ((JSONObject) answer(post("availability", "", null, null))).getString("reason"));
    }

    @Test
    public void requestsOutsideTheRulesAreRefused() throws Exception {
        // A challenge changed in its last character is refused, and so is an id cut to 19 of its
        // 23 characters.
        assertEquals("invalid_request", answer(post("create", DEVICE, "challenge", CHALLENGE.substring(0, 42) + "B")));
        assertEquals("invalid_request", answer(post("create", DEVICE.substring(0, 19), "challenge", CHALLENGE)));
        // get needs an existing key and remember needs a created one, so both fail before any
        // create.
        assertEquals("no_credential", answer(post("get", DEVICE, "challenge", CHALLENGE)));
        assertEquals("invalid_request", answer(post("remember", DEVICE, "label", "phone")));

        confirmed("create", DEVICE);
        answer(post("remember", DEVICE, "label", "phone"));
        // Once the id has a key and a label, creating it again is refused.
        assertEquals("invalid_request", answer(post("create", DEVICE, "challenge", CHALLENGE)));
    }

    @Test
    public void unboundKeysAreDeleted() throws Exception {
        String cancelled = DEVICE + "-cancelled";
        WebMessageChannel.Replies replies = post("create", cancelled, "challenge", CHALLENGE);
        Pages.await(BiometricSensor::showing);
        // The key already exists while the prompt is up, before the user confirms.
        assertTrue(keys().containsAlias(PREFIX + cancelled));
        BiometricSensor.fail(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED);
        assertEquals("canceled", answer(replies));
        // Cancelling answers canceled and removes the key; the test waits for the removal instead
        // of expecting it with the reply.
        Pages.await(() -> !containsAlias(PREFIX + cancelled));

        confirmed("create", DEVICE);
        // A confirmed key that is never remembered is gone once 90 seconds of looper time pass,
        // and remembering it afterwards is refused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        Pages.await(() -> !containsAlias(PREFIX + DEVICE));
        assertEquals("invalid_request", answer(post("remember", DEVICE, "label", "too late")));
    }

    @Test
    public void firstBridgeDeletesPrefixedKeysWithoutALabel() throws Exception {
        for (String alias : new String[] {PREFIX + "orphan-0123456789abcd", PREFIX + DEVICE, "other-key"}) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN).build());
            generator.generateKeyPair();
        }
        File labels = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "device-login-labels.json");
        Files.writeString(labels.toPath(), new JSONObject().put(DEVICE, "phone").toString());
        // didScheduleOrphanCleanup is static, so after an earlier test in the same process this
        // activity's bridge would skip cleanup; clearing it makes the cleanup run.
        ReflectionHelpers.setStaticField(DeviceLoginBridge.class, "didScheduleOrphanCleanup", false);
        pages();
        // Only prefixed keys without a label are deleted; the labelled device key and the
        // unprefixed key remain.
        Pages.await(() -> !containsAlias(PREFIX + "orphan-0123456789abcd"));
        assertTrue(keys().containsAlias(PREFIX + DEVICE));
        assertTrue(keys().containsAlias("other-key"));
    }

    private static boolean containsAlias(String alias) {
        try {
            return keys().containsAlias(alias);
        } catch (Exception exception) {
            throw new AssertionError(exception);
        }
    }
}
