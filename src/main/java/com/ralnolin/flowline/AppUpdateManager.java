/*
 * Checks a JSON update manifest and, when it offers a higher version code than the running build,
 * leads the user through downloading, verifying and installing the new APK. Network work runs on
 * one background worker thread, and each result comes back to the UI thread through
 * postToActivity, which drops it once destroy has run. Boolean fields read on the UI thread keep a
 * check, a download and a wait for install permission from overlapping. Only one dialog is tracked
 * at a time, through showDialog and closeDialog. The host activity must pass along onResume,
 * activity results and destroy, or the permission round trip and cleanup do not happen.
 */
package com.ralnolin.flowline;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
final class AppUpdateManager {
    private static final String TAG = "FlowlineUpdate";
    private static final String UPDATE_MANIFEST_URL =
            "https://updates.example/app-update.json";
    /**
     * readLimitedText throws once its running total passes this cap, so a body of exactly 65,536
     * bytes is accepted and 65,537 fails.
     */
    private static final int MAX_MANIFEST_BYTES = 64 * 1024;
    /**
     * A cap of 52,428,800 bytes, enforced twice in downloadApk: against the declared
     * Content-Length before reading, and against the running byte count while streaming, because
     * the header may be absent (-1) or too small.
     */
    private static final long MAX_APK_BYTES = 50L * 1024L * 1024L;
    /**
     * handleActivityResult recognizes only this request code, which is passed to
     * startActivityForResult for the unknown-sources settings screen.
     */
    static final int REQUEST_INSTALL_UNKNOWN_APPS = 4104;

    private final Activity activity;
    /**
     * With a single thread, a manifest fetch and an APK download queued here run one after the
     * other, never at the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Holds the shown dialog or null. closeDialog and the dismiss listener from showDialog clear
     * it, and progress updates use it to reach the download dialog.
     */
    private AppUpdateDialog activeDialog;
    /**
     * Holds the verified APK after a successful download, so installation can resume once the user
     * grants install permission.
     */
    private File pendingApk;
    private Toast statusToast;
    private int accentColor = 0xFF1F6A49;
    /**
     * Set by the first check of either kind, so the delayed automatic check from onResume starts
     * at most once.
     */
    private boolean automaticCheckStarted;
    /**
     * Marks that a pending check should report its outcome as a toast; an automatic check only
     * ever shows the update dialog.
     */
    private boolean manualCheckRequested;
    /**
     * True while a manifest fetch is queued or running, so a manual request during an automatic
     * check joins it instead of starting a second fetch.
     */
    private boolean checking;
    private boolean downloading;
    private boolean destroyed;
    /**
     * True while the unknown-sources settings screen is open. Both onResume and
     * handleActivityResult consume it, and whichever sees the granted permission first installs.
     */
    private boolean waitingForInstallPermission;

    AppUpdateManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * When the user comes back from settings with the permission granted, the pending APK installs
     * at once and no update check runs. Otherwise, until a check has started, each resume
     * schedules the automatic check 1.2 s later on the decor view's queue.
     */
    void onResume() {
        if (destroyed) return;
        if (waitingForInstallPermission && canInstallPackages() && pendingApk != null) {
            waitingForInstallPermission = false;
            installPendingApk();
            return;
        }
        if (!automaticCheckStarted) {
            activity.getWindow().getDecorView()
                    .postDelayed(() -> checkForUpdates(false), 1_200);
        }
    }

    /**
     * Returns true for this request code even when onResume has already consumed the wait, so the
     * caller treats the code as handled.
     */
    boolean handleActivityResult(int requestCode) {
        if (requestCode != REQUEST_INSTALL_UNKNOWN_APPS) return false;
        // onResume may already have launched the installer and cleared the flag; returning here
        // avoids launching it twice.
        if (!waitingForInstallPermission) return true;
        waitingForInstallPermission = false;
        if (canInstallPackages() && pendingApk != null) {
            installPendingApk();
        } else {
            showStatus("尚未允许安装应用");
        }
        return true;
    }

    /**
     * The destroyed flag is set first so UI posts still queued are dropped by postToActivity; then
     * the worker is interrupted and the visible UI is removed.
     */
    void destroy() {
        destroyed = true;
        worker.shutdownNow();
        closeDialog();
        if (statusToast != null) {
            statusToast.cancel();
        }
    }

    void checkManually() {
        checkForUpdates(true);
    }

    /**
     * A dialog that is showing gets the new color at once, and later dialogs take it up in
     * showDialog.
     */
    void setAccentColor(int color) {
        if (accentColor == color) return;
        accentColor = color;
        if (activeDialog != null) {
            activeDialog.setAccentColor(color);
        }
    }

    private void checkForUpdates(boolean manual) {
        if (!canShowDialog() || downloading || waitingForInstallPermission) return;
        if (activeDialog != null && activeDialog.isShowing()) return;
        // An automatic request runs only once, but a manual one passes even after the automatic
        // check has started.
        if (!manual && automaticCheckStarted) return;

        automaticCheckStarted = true;
        // The manual flag is set before the checking test, so a tap during a running automatic
        // check still gets its toast from the shared finishCheck.
        if (manual && !manualCheckRequested) {
            manualCheckRequested = true;
            showStatus("正在检查更新…");
        }
        if (checking) return;
        checking = true;
        worker.execute(() -> {
            UpdateInfo update;
            // Any failure, whether network, HTTP status or manifest validation, becomes null,
            // which finishCheck reports as a failed check rather than as up to date.
            try {
                update = fetchUpdateInfo();
            } catch (Exception error) {
                Log.w(TAG, "Unable to check for an app update", error);
                update = null;
            }
            UpdateInfo available = update;
            postToActivity(() -> finishCheck(available));
        });
    }

    /**
     * Clears both flags before the canShowDialog test, so the next check starts fresh even if this
     * result is dropped. With VERSION_CODE 13, a manifest versionCode of 14 opens the update
     * dialog, while 13 or lower gives a manual caller the up-to-date toast.
     */
    private void finishCheck(UpdateInfo update) {
        checking = false;
        boolean manual = manualCheckRequested;
        manualCheckRequested = false;
        if (!canShowDialog()) return;

        if (update != null && update.versionCode > BuildConfig.VERSION_CODE) {
            // Cancels the "checking" toast so it does not linger over the dialog.
            if (manual && statusToast != null) statusToast.cancel();
            showUpdateDialog(update);
        } else if (manual) {
            showStatus(update == null
                    ? "检查失败，请重试"
                    : "已是最新版本 · v" + BuildConfig.VERSION_NAME);
        }
    }

    /**
     * Runs on the worker thread. A missing key or a wrong type throws from JSONObject, and a bad
     * URL or hash throws from the helpers.
     */
    private UpdateInfo fetchUpdateInfo() throws Exception {
        // The timestamp query parameter and the no-cache headers keep a cached copy of the
        // manifest from being served.
        URL url = new URL(UPDATE_MANIFEST_URL + "?t=" + System.currentTimeMillis());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(20_000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Pragma", "no-cache");
        connection.setRequestProperty("User-Agent",
                "FlowlineAndroid/" + BuildConfig.VERSION_NAME + " updater");
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("更新清单返回 HTTP " + status);
            }
            String body = readLimitedText(connection.getInputStream(),
                    MAX_MANIFEST_BYTES);
            JSONObject json = new JSONObject(body);
            int versionCode = json.getInt("versionCode");
            String versionName = json.getString("versionName").trim();
            String apkUrl = resolveApkUrl(json.getString("apkUrl").trim());
            String sha256 = normalizeSha256(json.getString("sha256"));
            if (versionCode <= 0 || versionName.isEmpty()) {
                throw new IOException("更新清单中的版本信息无效");
            }
            return new UpdateInfo(versionCode, versionName, apkUrl, sha256);
        } finally {
            connection.disconnect();
        }
    }

    private void showUpdateDialog(UpdateInfo update) {
        AppUpdateDialog dialog = new AppUpdateDialog(activity,
                "发现新版本", update.versionName);
        dialog.setMessage("更新会保留登录数据。");
        dialog.setActions("立即更新", () -> beginDownload(update));
        showDialog(dialog);
    }

    /**
     * The downloading guard keeps repeated taps on update or retry from starting a second
     * transfer. The progress dialog replaces the old one before the worker starts, so progress
     * posts find it as activeDialog.
     */
    private void beginDownload(UpdateInfo update) {
        if (!canShowDialog() || downloading) return;
        downloading = true;
        AppUpdateDialog dialog = new AppUpdateDialog(activity,
                "正在下载", update.versionName);
        dialog.showDownloadProgress();
        showDialog(dialog);

        worker.execute(() -> {
            File downloadedApk;
            try {
                downloadedApk = downloadApk(update);
            } catch (Exception error) {
                Log.w(TAG, "Unable to download an app update", error);
                downloadedApk = null;
            }
            File completedApk = downloadedApk;
            postToActivity(() -> {
                // Cleared on the UI thread before either branch, so a retry from the failure
                // dialog passes the guard above.
                downloading = false;
                if (completedApk != null) {
                    // Stored before requestInstall so the permission round trip can find the file
                    // later.
                    pendingApk = completedApk;
                    closeDialog();
                    requestInstall();
                } else {
                    closeDialog();
                    if (!canShowDialog()) return;
                    AppUpdateDialog failure = new AppUpdateDialog(activity,
                            "下载失败", null);
                    failure.setMessage("请稍后重试。");
                    failure.setActions("重试", () -> beginDownload(update));
                    showDialog(failure);
                }
            });
        });
    }

    /**
     * Streams into a .part file while hashing the same bytes, checks the SHA-256 against the
     * manifest, then renames the file. Only a file whose hash matched ever reaches the final path,
     * and the finally block removes any leftover partial file.
     */
    private File downloadApk(UpdateInfo update) throws Exception {
        File directory = new File(activity.getCacheDir(), "updates");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("无法创建更新目录");
        }
        // Every character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so versionName cannot add path separators; for example, "1.1/beta 2" gives
        // Flowline-Android-1.1_beta_2.apk.
        String safeName = update.versionName.replaceAll("[^0-9A-Za-z._-]", "_");
        File finalFile = new File(directory,
                "Flowline-Android-" + safeName + ".apk");
        File partialFile = new File(directory, finalFile.getName() + ".part");
        if (partialFile.exists() && !partialFile.delete()) {
            throw new IOException("无法清除旧下载文件");
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(
                update.apkUrl).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(60_000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("User-Agent",
                "FlowlineAndroid/" + BuildConfig.VERSION_NAME + " updater");
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("安装包下载返回 HTTP " + status);
            }
            // Is -1 when the server sends no length, which passes this check; the streaming loop
            // still enforces the cap.
            long contentLength = connection.getContentLengthLong();
            if (contentLength > MAX_APK_BYTES) {
                throw new IOException("安装包大小异常");
            }

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[32 * 1024];
            long downloaded = 0L;
            // Holds the last reported percent or whole MiB, depending on the branch, so the UI
            // thread gets one post per change instead of one per 32 KiB buffer.
            int lastReportedUnit = -1;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(partialFile)) {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    downloaded += read;
                    if (downloaded > MAX_APK_BYTES) {
                        throw new IOException("安装包大小异常");
                    }
                    if (contentLength > 0L) {
                        // For example, 15,000,000 of 30,000,000 bytes reports 50, and min clamps
                        // the value to 100 if the body runs past the declared length.
                        int percent = (int) Math.min(100L,
                                Math.round(downloaded * 100.0 / contentLength));
                        if (percent != lastReportedUnit) {
                            lastReportedUnit = percent;
                            updateDownloadProgress(percent);
                        }
                    } else {
                        // With no length, the display refreshes each time another whole MiB
                        // arrives; for example, 3,500,000 bytes is unit 3 and shows 3.3 MB.
                        int megabytes = (int) (downloaded / (1_024L * 1_024L));
                        if (megabytes != lastReportedUnit) {
                            lastReportedUnit = megabytes;
                            updateDownloadProgress(downloaded);
                        }
                    }
                }
            }

            String actual = toHex(digest.digest());
            // Both strings are 64 lowercase hex characters, from toHex and normalizeSha256, so a
            // plain byte comparison decides the match.
            if (!MessageDigest.isEqual(
                    actual.getBytes(StandardCharsets.US_ASCII),
                    update.sha256.getBytes(StandardCharsets.US_ASCII))) {
                throw new IOException("安装包校验失败，请稍后重试");
            }

            // An existing file with the same name is removed first, because renameTo may not
            // replace it.
            if (finalFile.exists() && !finalFile.delete()) {
                throw new IOException("无法替换旧安装包");
            }
            if (!partialFile.renameTo(finalFile)) {
                throw new IOException("无法保存更新安装包");
            }
            return finalFile;
        } finally {
            connection.disconnect();
            // Runs on every exit path. After a successful rename the partial file is gone, so only
            // failures reach the delete.
            if (partialFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                partialFile.delete();
            }
        }
    }

    /**
     * Called from the worker thread. The post checks downloading and activeDialog again, because
     * by the time it runs the dialog may have been replaced or the download finished.
     */
    private void updateDownloadProgress(int percent) {
        postToActivity(() -> {
            if (downloading && activeDialog != null) {
                activeDialog.updateProgress(percent);
            }
        });
    }

    /**
     * Formats on the worker thread with one decimal place; for example, 5,242,880 bytes shows 5.0
     * MB.
     */
    private void updateDownloadProgress(long bytes) {
        String megabytes = String.format(
                Locale.CHINA,
                "%.1f MB",
                bytes / 1_048_576d);
        postToActivity(() -> {
            if (downloading && activeDialog != null) {
                activeDialog.updateProgress(megabytes);
            }
        });
    }

    /**
     * Without permission, the user gets a dialog whose action opens settings, and the install then
     * continues from onResume or handleActivityResult.
     */
    private void requestInstall() {
        if (!canShowDialog()) return;
        if (!canInstallPackages()) {
            AppUpdateDialog dialog = new AppUpdateDialog(activity,
                    "需要安装权限", null);
            dialog.setMessage("请在系统设置中允许安装。");
            dialog.setActions("去设置", this::openInstallPermissionSettings);
            showDialog(dialog);
            return;
        }
        installPendingApk();
    }

    private void openInstallPermissionSettings() {
        try {
            // Set before the activity starts so a later result or resume sees the wait, and reset
            // in the catch if the settings screen cannot open.
            waitingForInstallPermission = true;
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent,
                    REQUEST_INSTALL_UNKNOWN_APPS);
        } catch (Exception error) {
            waitingForInstallPermission = false;
            showStatus("无法打开安装权限设置");
        }
    }

    /**
     * Checks the file and permission again because this may run long after the download, from
     * onResume. The FileProvider authority is the package name plus .fileprovider, and the read
     * grant lets the system installer open the content URI.
     */
    private void installPendingApk() {
        File apk = pendingApk;
        if (apk == null || !apk.isFile() || !canInstallPackages()) {
            showStatus("更新包不可用，请重新检查");
            return;
        }
        try {
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception error) {
            Log.e(TAG, "Unable to launch the APK installer", error);
            showStatus("无法打开系统安装界面");
        }
    }

    private boolean canInstallPackages() {
        return activity.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Keeps dialogs and new work off an activity that is being destroyed or finishing.
     */
    private boolean canShowDialog() {
        return !destroyed
                && !activity.isFinishing()
                && !activity.isDestroyed();
    }

    /**
     * Moves the action to the UI thread and drops it if destroy has run, so late worker results
     * touch no fields or views.
     */
    private void postToActivity(Runnable action) {
        activity.runOnUiThread(() -> {
            if (!destroyed) action.run();
        });
    }

    /**
     * The previous dialog is dismissed first. The listener clears activeDialog only when the
     * dismissed dialog is still the tracked one, so dismissing an old dialog cannot null out its
     * replacement.
     */
    private void showDialog(AppUpdateDialog dialog) {
        closeDialog();
        dialog.setAccentColor(accentColor);
        activeDialog = dialog;
        dialog.setOnDismissListener(closed -> {
            if (activeDialog == closed) activeDialog = null;
        });
        dialog.show();
    }

    /**
     * The field is cleared before dismissing, so the dismiss listener sees a mismatch and leaves
     * the field alone.
     */
    private void closeDialog() {
        AppUpdateDialog dialog = activeDialog;
        activeDialog = null;
        if (dialog != null) dialog.dismiss();
    }

    /**
     * Replaces any visible status toast instead of letting toasts queue one after another.
     */
    private void showStatus(String message) {
        if (statusToast != null) statusToast.cancel();
        statusToast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
        statusToast.show();
    }

    // Only HTTPS links on the update host are accepted.
    private String resolveApkUrl(String value) throws Exception {
        // Resolving against the manifest URL lets the manifest give a relative path such as
        // /apk/app.apk, which becomes an absolute HTTPS URL on the manifest's host.
        URI base = URI.create(UPDATE_MANIFEST_URL);
        URI apkUri = base.resolve(value);
        String scheme = apkUri.getScheme();
        String host = apkUri.getHost();
        if (!"https".equalsIgnoreCase(scheme)
                || (!"updates.example".equalsIgnoreCase(host)
                && !"www.updates.example".equalsIgnoreCase(host))) {
            throw new IOException("更新地址不安全");
        }
        return apkUri.toString();
    }

    /**
     * Colons and whitespace are removed and the text is lowercased, so colon-separated uppercase
     * fingerprints are accepted; exactly 64 hex digits must remain.
     */
    private String normalizeSha256(String value) throws Exception {
        String normalized = String.valueOf(value)
                .replace(":", "")
                .replaceAll("\\s+", "")
                .toLowerCase(Locale.ROOT);
        if (!normalized.matches("[0-9a-f]{64}")) {
            throw new IOException("更新清单中的 SHA-256 无效");
        }
        return normalized;
    }

    /**
     * The limit is checked before each chunk is written, so no more than maxBytes is ever
     * buffered. Try-with-resources also closes the connection's stream, and the body is decoded as
     * UTF-8.
     */
    private String readLimitedText(InputStream rawInput, int maxBytes)
            throws IOException {
        try (InputStream input = rawInput;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4 * 1024];
            int total = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                if (total > maxBytes) {
                    throw new IOException("更新清单过大");
                }
                output.write(buffer, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Masking with 0xff maps negative bytes to 0–255, so each byte becomes exactly two lowercase
     * digits; for example, byte -1 gives ff, and a 32-byte digest gives 64 characters.
     */
    private String toHex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            result.append(String.format(Locale.ROOT, "%02x",
                    value & 0xff));
        }
        return result.toString();
    }

    /**
     * Carries manifest values already validated in fetchUpdateInfo from the worker to the UI
     * thread and into the download task.
     */
    private static final class UpdateInfo {
        final int versionCode;
        final String versionName;
        final String apkUrl;
        final String sha256;

        UpdateInfo(int versionCode, String versionName, String apkUrl,
                   String sha256) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.apkUrl = apkUrl;
            this.sha256 = sha256;
        }
    }
}
