/*
 * Robolectric tests of the in-app updater, driving MainActivity through its menu and lifecycle
 * against a test HTTPS host that serves an update manifest and an APK. Each test serves a manifest
 * built by serveManifest and triggers a check, either automatically by advancing the main looper
 * or through the options menu. It then waits for toasts or dialogs and checks the requests made,
 * the file left in the cache's updates folder, and the intents started for install permission and
 * for the installer.
 */
package com.ralnolin.flowline;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnolin.flowline.stubs.HttpsHosts;

import java.io.File;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateManagerTest {
    /**
     * The APK body served by the host; a download verifies only if the manifest carries this
     * content's SHA-256.
     */
    private static final byte[] APK = "flowline release apk".getBytes(UTF_8);
    private Pages pages;

    @Before
    public void startServer() throws Exception {
        // The host and the APK are set up before Pages starts the activity, because starting it
        // begins the updater's timed automatic check.
        HttpsHosts.start();
        HttpsHosts.serve("updates.example", "/downloads/flowline.apk", 200, Map.of(), APK);
        pages = new Pages();
    }

    private static void serveManifest(Object versionCode, String apkUrl, String sha256) throws Exception {
        JSONObject manifest = new JSONObject().put("versionCode", versionCode).put("versionName", "1.1 beta")
                .put("apkUrl", apkUrl).put("sha256", sha256);
        HttpsHosts.serve("updates.example", "/app-update.json", 200, Map.of(), manifest.toString().getBytes(UTF_8));
    }

    /**
     * Lower-case hex of the SHA-256 digest, 64 characters, which is the plain form a manifest
     * carries.
     */
    private static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * Depth-first search of a view tree for a TextView whose text equals text exactly; returns the
     * first match or null.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
            TextView found = find(((ViewGroup) view).getChildAt(index), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The view showing text in the dialog that is up, once there is one. */
    private static TextView awaitDialog(String text) {
        Pages.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null;
        });
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /**
     * Goes through the real menu callbacks: the single item must carry the update title, and
     * selecting it starts a manual check.
     */
    private void checkFromMenu() {
        Menu menu = new RoboMenu(pages.activity);
        pages.activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.getItem(0);
        assertEquals("检查更新", item.getTitle().toString());
        pages.activity.onOptionsItemSelected(item);
    }

    /**
     * count is the total number of toasts shown so far in the test, so callers must count every
     * earlier toast; only the latest toast's text is compared.
     */
    private void awaitToast(int count, String text) {
        Pages.await(() -> ShadowToast.shownToastCount() >= count);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private File updates() {
        return new File(pages.activity.getCacheDir(), "updates");
    }

    @Test
    public void automaticCheckOffersANewerVersion() throws Exception {
        serveManifest(14, "downloads/flowline.apk", sha256(APK));
        // The automatic check waits 1,200 ms of looper time: at 1,199 ms no manifest request has
        // been made, and one more millisecond sends it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_199));
        assertTrue(HttpsHosts.requests("updates.example", "/app-update.json").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        awaitDialog("发现新版本");
        // The dialog shows "v" followed by the manifest's versionName, here "1.1 beta".
        assertNotNull(awaitDialog("v1.1 beta"));
        HttpsHosts.Request request = HttpsHosts.requests("updates.example", "/app-update.json").get(0);
        assertTrue(request.query().startsWith("t="));
        assertEquals("no-cache", request.headers().getFirst("Cache-Control"));
        assertEquals("no-cache", request.headers().getFirst("Pragma"));
        assertEquals("FlowlineAndroid/1.0.12 updater", request.headers().getFirst("User-Agent"));
    }

    @Test
    public void manualCheckReportsTheSameVersionAndEveryFailure() throws Exception {
        // versionCode 13 counts as the installed version, so the check reports v1.0.12 and opens
        // no dialog, while 14 counts as newer.
        serveManifest(13, "downloads/flowline.apk", sha256(APK));
        // The automatic check runs first and shows no toast, so the manual check's start toast and
        // result toast are toasts one and two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_200));
        checkFromMenu();
        assertEquals("正在检查更新…", ShadowToast.getTextOfLatestToast());
        awaitToast(2, "已是最新版本 · v1.0.12");
        assertNull(ShadowDialog.getLatestDialog());

        // Each failure replaces the manifest: a 500 reply, a null versionCode, a 63-digit hash, an
        // APK on another host, and an http URL on the same host.
        Runnable[] failures = {
            () -> HttpsHosts.serve("updates.example", "/app-update.json", 500, Map.of(), new byte[0]),
            () -> serve(null, "downloads/flowline.apk", "0".repeat(64)),
            () -> serve(14, "downloads/flowline.apk", "0".repeat(63)),
            () -> serve(14, "https://mirror.example/flowline.apk", "0".repeat(64)),
            () -> serve(14, "http://updates.example/flowline.apk", "0".repeat(64)),
        };
        for (int index = 0; index < failures.length; index++) {
            failures[index].run();
            checkFromMenu();
            // Every manual check shows two toasts, so failure i is toast 4 + 2i; for example, the
            // first failure is toast 4, after the two from the up-to-date check.
            awaitToast(4 + 2 * index, "检查失败，请重试");
        }
    }

    /**
     * Unchecked wrapper for the Runnable array; a null versionCode is stored as JSONObject.NULL so
     * the key is present with a JSON null instead of being left out by put.
     */
    private static void serve(Object versionCode, String apkUrl, String sha256) {
        try {
            serveManifest(versionCode == null ? JSONObject.NULL : versionCode, apkUrl, sha256);
        } catch (Exception exception) {
            throw new AssertionError(exception);
        }
    }

    @Test
    public void updateDownloadsVerifiesAndOpensTheInstaller() throws Exception {
        // Upper-case hex with a colon after every pair but the last, in the form AB:CD:…; the
        // updater still accepts it as the same digest.
        String spelled = sha256(APK).toUpperCase().replaceAll("(..)(?!$)", "$1:");
        // The relative apkUrl resolves against the manifest's URL to the APK path served in
        // startServer.
        serveManifest(14, "downloads/flowline.apk", spelled);
        checkFromMenu();
        awaitDialog("立即更新").performClick();
        // Without install permission the verified download stops at a prompt to allow installs in
        // settings.
        awaitDialog("请在系统设置中允许安装。");
        // The cached file name uses versionName with its space turned into an underscore, and it
        // is the only file in the folder.
        assertTrue(Arrays.equals(APK, java.nio.file.Files.readAllBytes(new File(updates(), "Flowline-Android-1.1_beta.apk").toPath())));
        assertEquals(1, updates().list().length);

        awaitDialog("去设置").performClick();
        ShadowActivity.IntentForResult settings = shadowOf(pages.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:com.ralnolin.flowline", settings.intent.getDataString());
        // Settings is opened for a result with request code 4104, which returns through
        // MainActivity.onActivityResult to the updater.
        assertEquals(4104, settings.requestCode);

        shadowOf(pages.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Granting the permission and then delivering the result makes the updater open the
        // installer without another click.
        shadowOf(pages.activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Intent install = shadowOf(pages.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer receives a FileProvider content URI for the cached file and the APK MIME
        // type.
        assertEquals("content://com.ralnolin.flowline.fileprovider/updates/Flowline-Android-1.1_beta.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void failedDownloadLeavesNoFileAndRetries() throws Exception {
        byte[] fixed = "flowline fixed apk".getBytes(UTF_8);
        // The manifest carries an absolute apkUrl and the hash of fixed, while the host still
        // serves APK, so the first download fails verification.
        serveManifest(14, "https://updates.example/downloads/flowline.apk", sha256(fixed));
        checkFromMenu();
        awaitDialog("立即更新").performClick();
        TextView retry = awaitDialog("重试");
        assertNotNull(awaitDialog("下载失败"));
        // A failed download leaves no file in the updates folder.
        assertEquals(0, updates().list().length);

        HttpsHosts.serve("updates.example", "/downloads/flowline.apk", 200, Map.of(), fixed);
        retry.performClick();
        awaitDialog("需要安装权限");
        // The retry fetches the APK again rather than reusing the first download, so its path has
        // two requests.
        assertEquals(2, HttpsHosts.requests("updates.example", "/downloads/flowline.apk").size());
    }
}
