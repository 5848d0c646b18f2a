/*
 * Robolectric tests of the passkey bridge on the FlowlinePasskey channel, with a test passkey
 * provider that each test confirms or dismisses. A message carries a numeric id, an operation of
 * create or get, and WebAuthn-style options. A success reply echoes the id and holds a credential
 * whose clientDataJSON contains the request's challenge; a failure holds an error string. The
 * tests cover create followed by sign-in, refused options, one request at a time with its end
 * states, and messages that get no reply.
 */
package com.ralnolin.flowline;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralnolin.flowline.stubs.PasskeyProvider;
import com.ralnolin.flowline.stubs.WebMessageChannel;

import java.time.Duration;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasskeyBridgeTest {
    private Pages pages;

    @Before
    public void start() {
        // Reset before the activity starts so that no credential or open prompt carries over from
        // another test.
        PasskeyProvider.reset();
        pages = new Pages();
    }

    private WebMessageChannel.Replies post(int id, String operation, Object options) throws Exception {
        return pages.post("FlowlinePasskey", "https://portal.example",
                new JSONObject().put("id", id).put("operation", operation).put("options", options).toString());
    }

    /**
     * Options the bridge accepts: the portal's rp id, platform attachment, a required resident key
     * and required user verification; changing any one of these is refused.
     */
    private static JSONObject createOptions(String challenge) throws Exception {
        return new JSONObject().put("challenge", challenge)
                .put("rp", new JSONObject().put("id", "portal.example").put("name", "Portal"))
                .put("user", new JSONObject().put("id", "dXNlci0x").put("name", "ada").put("displayName", "Ada"))
                .put("authenticatorSelection", new JSONObject().put("authenticatorAttachment", "platform")
                        .put("residentKey", "required").put("userVerification", "required"));
    }

    private static JSONObject getOptions(String challenge) throws Exception {
        return new JSONObject().put("challenge", challenge).put("rpId", "portal.example").put("userVerification", "required");
    }

    private static String error(WebMessageChannel.Replies replies) throws Exception {
        return Pages.reply(replies).getString("error");
    }

    /**
     * Decodes the base64url clientDataJSON and checks that it carries the challenge the page sent,
     * which ties the reply to its own request.
     */
    private static JSONObject credential(WebMessageChannel.Replies replies, int id, String challenge) throws Exception {
        JSONObject reply = Pages.reply(replies);
        assertEquals(id, reply.getInt("id"));
        JSONObject credential = reply.getJSONObject("credential");
        JSONObject clientData = new JSONObject(new String(Base64.getUrlDecoder()
                .decode(credential.getJSONObject("response").getString("clientDataJSON")), UTF_8));
        assertEquals(challenge, clientData.getString("challenge"));
        return credential;
    }

    @Test
    public void pageCreatesThenSignsInWithAPasskey() throws Exception {
        WebMessageChannel.Replies created = post(1, "create", createOptions("Y3JlYXRl"));
        assertTrue(PasskeyProvider.showing());
        PasskeyProvider.confirm();
        String id = credential(created, 1, "Y3JlYXRl").getString("id");

        WebMessageChannel.Replies signedIn = post(2, "get", getOptions("c2lnbi1pbg"));
        PasskeyProvider.confirm();
        // Sign-in returns the credential created above, matched by its id.
        assertEquals(id, credential(signedIn, 2, "c2lnbi1pbg").getString("id"));
    }

    @Test
    public void optionsTheAppDoesNotAcceptAreInvalid() throws Exception {
        // An rpId other than the portal host, or an empty challenge, is refused before any prompt
        // opens.
        assertEquals("invalid_request", error(post(1, "get", getOptions("YQ").put("rpId", "evil.example"))));
        assertEquals("invalid_request", error(post(2, "get", getOptions("YQ").put("challenge", ""))));
        for (String[] change : new String[][] {
                {"authenticatorAttachment", "cross-platform"}, {"residentKey", "preferred"}, {"userVerification", "preferred"}}) {
            JSONObject options = createOptions("YQ");
            options.getJSONObject("authenticatorSelection").put(change[0], change[1]);
            assertEquals("invalid_request", error(post(3, "create", options)));
        }
        assertFalse(PasskeyProvider.showing());
    }

    @Test
    public void oneRequestAtATimeEndsBusyCanceledMissingOrTimedOut() throws Exception {
        WebMessageChannel.Replies first = post(1, "create", createOptions("YQ"));
        // A second request while the first prompt is open is refused at once with busy; the first
        // stays open until it is dismissed.
        assertEquals("busy", error(post(2, "get", getOptions("Yg"))));
        PasskeyProvider.dismiss();
        assertEquals("canceled", error(first));

        WebMessageChannel.Replies missing = post(3, "get", getOptions("Yw"));
        // Confirming when the provider holds no matching credential answers no_credential.
        PasskeyProvider.confirm();
        assertEquals("no_credential", error(missing));

        WebMessageChannel.Replies late = post(4, "get", getOptions("ZA"));
        // At 119,999 ms of looper time there is still no reply; the next millisecond times the
        // request out and closes the prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(119_999));
        assertTrue(late.messages.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("timeout", error(late));
        assertFalse(PasskeyProvider.showing());
    }

    @Test
    public void messagesFromElsewhereOrWithoutAnIdGetNoReply() throws Exception {
        String message = new JSONObject().put("id", 1).put("operation", "get").put("options", getOptions("YQ")).toString();
        WebMessageChannel.Replies otherHost = pages.post("FlowlinePasskey", "https://evil.example", message);
        // Another host, the right host on another port, a subframe and an id of 0 each get no
        // reply and open no prompt.
        WebMessageChannel.Replies otherPort = pages.post("FlowlinePasskey", "https://portal.example:8443", message);
        WebMessageChannel.Replies subframe = WebMessageChannel.post(pages.webView, "FlowlinePasskey", "https://portal.example", false, message);
        WebMessageChannel.Replies noId = post(0, "get", getOptions("YQ"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(otherHost.messages.isEmpty() && otherPort.messages.isEmpty() && subframe.messages.isEmpty() && noId.messages.isEmpty());
        assertFalse(PasskeyProvider.showing());
    }
}
