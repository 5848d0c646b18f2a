/*
 * Saves images shown on allowed pages into a device photo album. The constructor injects an asset
 * script into matching pages and registers a message listener. A message carrying an image URL and
 * a name is checked against the allowed origins and the path pattern. On older Android it may wait
 * for storage permission, and then a single background worker downloads the image with the page's
 * cookies and writes it to the album. From Q on, the image goes through MediaStore as a pending
 * entry; earlier versions write a file under the public Pictures folder and have the media scanner
 * index it. The saving and pendingSave fields allow one save at a time, and finish reports the
 * outcome with a toast on the UI thread.
 */
package com.ralnolin.flowline;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class PhotoAlbumBridge {
    private static final String TAG = "FlowlinePhotoAlbum";
    private static final String ALBUM_NAME = "示例";
    /**
     * 64 MiB (67108864 bytes); checked against the declared Content-Length and again while
     * copying.
     */
    private static final long MAX_PHOTO_BYTES = 64L * 1024 * 1024;
    /**
     * Request code for the storage permission request, so handlePermissionResult can recognise its
     * own result.
     */
    private static final int STORAGE_PERMISSION_REQUEST = 0x1008;
    private static final Set<String> ORIGINS = new HashSet<>(Arrays.asList(
        "https://portal.example",
        "https://www.portal.example"
    ));
    /**
     * Allowed image paths are /api/uploads/ plus one segment, or one of five photo collections
     * followed by a numeric id and /image, for example /api/shipment-photos/42/image. The same
     * pattern is passed into the page script.
     */
    private static final Pattern PHOTO_PATH = Pattern.compile(
        "^/api/(?:uploads/[^/]+|(?:production-photos|shipment-photos|product-photo-assets|" +
            "warehouse/product-photos|warehouse/inbound-photo-candidates)/[0-9]+/image)$"
    );

    private final MainActivity activity;
    private final WebView webView;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * pendingSave holds a save that is waiting for storage permission.
     */
    private Runnable pendingSave;
    /**
     * Set only when document-start scripts are unsupported; onPageFinished then injects the script
     * after each matching page load.
     */
    private String pageFinishedScript;
    /**
     * True from saveAsync until finish runs on the UI thread; while it is true, or while
     * pendingSave is set, requestSave refuses a new save.
     */
    private boolean saving;

    PhotoAlbumBridge(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        // Without message listener support neither the listener nor the script is installed.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            return;
        }

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
            activity.getAssets().open("photo-album.js"),
            StandardCharsets.UTF_8
        ))) {
            // The asset script receives the allowed photo path pattern as its argument.
            String script = "(function(photoPath) {\n" +
                reader.lines().collect(Collectors.joining("\n")) +
                "\n})(new RegExp(" + JSONObject.quote(PHOTO_PATH.pattern()) + "));";
            // The listener is limited to ORIGINS; subframe messages and non-string messages are
            // ignored, and no reply is ever sent.
            WebViewCompat.addWebMessageListener(
                webView,
                "FlowlinePhotoAlbum",
                ORIGINS,
                (ignored, message, sourceOrigin, mainFrame, reply) -> {
                    if (mainFrame && message.getType() == WebMessageCompat.TYPE_STRING) {
                        requestSave(message.getData(), sourceOrigin);
                    }
                }
            );
            // Document-start injection runs before page scripts in every matching document;
            // otherwise the script is kept so onPageFinished can run it after the page has loaded.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                WebViewCompat.addDocumentStartJavaScript(webView, script, ORIGINS);
            } else {
                pageFinishedScript = script;
            }
        } catch (IOException | RuntimeException error) {
            Log.w(TAG, "Unable to register photo saving", error);
        }
    }

    void onPageFinished(String url) {
        if (pageFinishedScript == null || url == null) {
            return;
        }
        Uri uri = Uri.parse(url);
        if (ORIGINS.contains(uri.getScheme() + "://" + uri.getAuthority())) {
            webView.evaluateJavascript(pageFinishedScript, null);
        }
    }

    private void requestSave(String body, Uri sourceOrigin) {
        // Bodies over 8192 chars are ignored.
        if (body == null || body.length() > 8192) {
            return;
        }
        try {
            JSONObject message = new JSONObject(body);
            // A malformed URL makes URI.create throw IllegalArgumentException, which the catch
            // below logs.
            URI url = URI.create(message.getString("url"));
            String pageOrigin = sourceOrigin.getScheme() + "://" + sourceOrigin.getEncodedAuthority();
            // The image URL must have exactly the sending page's origin, and that origin must be
            // allowed. The decoded path must match PHOTO_PATH. normalize must also leave the URL
            // unchanged, which rejects dot segments such as /api/uploads/../x.
            if (!ORIGINS.contains(pageOrigin) ||
                !pageOrigin.equals(url.getScheme() + "://" + url.getRawAuthority()) ||
                !PHOTO_PATH.matcher(url.getPath()).matches() || !url.normalize().equals(url)) {
                return;
            }
            // Only one save at a time; a request during a save or a permission prompt just shows a
            // toast.
            if (saving || pendingSave != null) {
                toast("正在保存，请稍候");
                return;
            }

            String name = message.optString("name");
            // The cookie is read here and captured in the runnable, so the worker sends the page's
            // session cookie with the first request.
            String cookie = CookieManager.getInstance().getCookie(url.toString());
            Runnable save = () -> saveAsync(url, name, cookie);
            // Before Q, writing under the public Pictures folder needs WRITE_EXTERNAL_STORAGE. The
            // save is parked and run from handlePermissionResult. From Q on, the MediaStore path
            // runs without asking.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                pendingSave = save;
                activity.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    STORAGE_PERMISSION_REQUEST);
            } else {
                save.run();
            }
        } catch (IllegalArgumentException | JSONException error) {
            Log.w(TAG, "Invalid photo save request");
        }
    }

    /**
     * Returns true when the code is this bridge's. pendingSave is cleared either way so a later
     * save can be requested, and the parked save runs only if permission is now granted; otherwise
     * a toast asks for it.
     */
    boolean handlePermissionResult(int requestCode) {
        if (requestCode != STORAGE_PERMISSION_REQUEST) {
            return false;
        }
        Runnable save = pendingSave;
        pendingSave = null;
        if (save != null) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
                save.run();
            } else {
                toast("请允许存储权限后再保存到相册");
            }
        }
        return true;
    }

    void close() {
        // shutdown lets a queued or running download finish but rejects new tasks.
        worker.shutdown();
    }

    /**
     * saving is set on the calling thread before queueing, so a second request is refused at once.
     * Errors thrown by the download end in a failure toast; success is reported from inside
     * downloadPhoto or the scanner callback.
     */
    private void saveAsync(URI url, String name, String cookie) {
        saving = true;
        toast("正在保存图片…");
        worker.execute(() -> {
            try {
                downloadPhoto(url, name, cookie);
            } catch (IOException | RuntimeException error) {
                Log.w(TAG, "Unable to save photo: " + error.getClass().getSimpleName());
                finish(false);
            }
        });
    }

    /**
     * Makes one request with the page cookie. A 302 is followed once, without the cookie. Any
     * status other than 200 after that fails. The content type must be JPEG, PNG or WebP, which
     * picks the extension. A declared length of 0 or over the limit fails, while -1 (unknown)
     * passes and is checked during the copy.
     */
    private void downloadPhoto(URI sourceUrl, String name, String cookie) throws IOException {
        HttpsURLConnection connection = openPhotoConnection(sourceUrl, cookie);
        try {
            int status = connection.getResponseCode();
            if (status == HttpsURLConnection.HTTP_MOVED_TEMP) {
                String location = connection.getHeaderField("Location");
                // The first connection is closed before a new one is opened for the redirect
                // target.
                connection.disconnect();
                if (location == null) {
                    throw new IOException("Missing image location");
                }
                // Resolving against the source URL makes relative Location values work.
                URI redirectUrl = sourceUrl.resolve(location);
                String host = redirectUrl.getHost();
                // Redirects are only followed to Tencent Cloud object storage over plain HTTPS.
                if (!"https".equals(redirectUrl.getScheme()) || host == null ||
                    !host.toLowerCase(Locale.ROOT).matches("[a-z0-9-]+\\.cos\\.[a-z0-9-]+\\.myqcloud\\.com") ||
                    redirectUrl.getUserInfo() != null || redirectUrl.getPort() != -1) {
                    throw new IOException("Unexpected image host");
                }
                connection = openPhotoConnection(redirectUrl, null);
                status = connection.getResponseCode();
            }
            if (status != HttpsURLConnection.HTTP_OK) {
                throw new IOException("Unable to download image");
            }

            String mimeType = connection.getContentType();
            if (mimeType == null) {
                mimeType = "";
            } else {
                // Drops parameters and case, so "image/JPEG; charset=x" becomes "image/jpeg".
                mimeType = mimeType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            }
            String extension;
            switch (mimeType) {
                case "image/jpeg":
                    extension = ".jpg";
                    break;
                case "image/png":
                    extension = ".png";
                    break;
                case "image/webp":
                    extension = ".webp";
                    break;
                default:
                    throw new IOException("Unsupported image type");
            }
            long expectedBytes = connection.getContentLengthLong();
            if (expectedBytes == 0 || expectedBytes > MAX_PHOTO_BYTES) {
                throw new IOException("Invalid image size");
            }

            String fileName = photoName(name) + extension;
            // On Q and later success is reported here; before Q it comes from the media scanner
            // callback inside scanPhoto.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try (InputStream input = connection.getInputStream()) {
                    publishPhoto(input, expectedBytes, fileName, mimeType);
                }
                finish(true);
            } else {
                try (InputStream input = connection.getInputStream()) {
                    scanPhoto(input, expectedBytes, fileName, mimeType);
                }
            }
        } finally {
            // Disconnects whichever connection is current, including the redirected one.
            connection.disconnect();
        }
    }

    private HttpsURLConnection openPhotoConnection(URI url, String cookie) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) url.toURL().openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        // Redirects are handled manually so the target host can be checked before it is contacted.
        connection.setInstanceFollowRedirects(false);
        // Identity encoding keeps the received byte count comparable with Content-Length.
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (cookie != null && !cookie.isEmpty()) {
            connection.setRequestProperty("Cookie", cookie);
        }
        return connection;
    }

    /**
     * Inserts an IS_PENDING entry under Pictures/ALBUM_NAME, copies the bytes, then clears
     * IS_PENDING to make the image visible. Any failure after the insert deletes the entry and
     * rethrows.
     */
    private void publishPhoto(InputStream input, long expectedBytes, String fileName, String mimeType)
        throws IOException {
        ContentResolver resolver = activity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + ALBUM_NAME);
        values.put(MediaStore.Images.Media.IS_PENDING, 1);

        Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (uri == null) {
            throw new IOException("Could not create gallery entry");
        }
        try {
            try (OutputStream output = resolver.openOutputStream(uri)) {
                if (output == null) {
                    throw new IOException("Could not open gallery entry");
                }
                copyPhoto(input, output, expectedBytes);
            }
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            if (resolver.update(uri, values, null, null) != 1) {
                throw new IOException("Could not publish gallery entry");
            }
        } catch (Throwable error) {
            resolver.delete(uri, null, null);
            throw error;
        }
    }

    /**
     * Writes into a hidden temp file in the album folder and then moves it into place, so a
     * partial file never appears under the final name. On a name clash, eight UUID characters are
     * prefixed, for example a1b2c3d4-photo.jpg.
     */
    private void scanPhoto(InputStream input, long expectedBytes, String fileName, String mimeType)
        throws IOException {
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            ALBUM_NAME);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Could not create album");
        }
        File target = new File(directory, fileName);
        if (target.exists()) {
            target = new File(directory, UUID.randomUUID().toString().substring(0, 8) + "-" + fileName);
        }
        File temporary = File.createTempFile(".flowline-", ".tmp", directory);
        try {
            try (OutputStream output = Files.newOutputStream(temporary.toPath())) {
                copyPhoto(input, output, expectedBytes);
            }
            // Without a replace option the move fails if the target was created in the meantime.
            Files.move(temporary.toPath(), target.toPath());
        } finally {
            // After a successful move the temp path no longer exists; after a failure the partial
            // temp file is removed.
            Files.deleteIfExists(temporary.toPath());
        }
        // The scan callback decides the outcome: a null Uri means the file was not indexed and is
        // reported as a failure.
        MediaScannerConnection.scanFile(
            activity,
            new String[] {target.getAbsolutePath()},
            new String[] {mimeType},
            (ignored, savedUri) -> finish(savedUri != null)
        );
    }

    /**
     * Copies in 16 KiB chunks and enforces the size limit on the bytes actually read. It fails on
     * an empty body, or when a known length does not match: expected 1000 but 900 read gives
     * "Incomplete image".
     */
    private static void copyPhoto(InputStream input, OutputStream output, long expectedBytes)
        throws IOException {
        byte[] buffer = new byte[16 * 1024];
        long total = 0;
        for (int read; (read = input.read(buffer)) != -1; ) {
            total += read;
            if (total > MAX_PHOTO_BYTES) {
                throw new IOException("Image is too large");
            }
            output.write(buffer, 0, read);
        }
        if (total == 0 || (expectedBytes >= 0 && total != expectedBytes)) {
            throw new IOException("Incomplete image");
        }
    }

    /**
     * Turns runs of characters not allowed in file names, and control characters, into "-". It
     * then strips a trailing image extension and leading dots, and falls back to a default name
     * when nothing is left. For example, " a/b.JPG" becomes "a-b".
     */
    private static String photoName(String supplied) {
        String name = supplied.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]+", "-").trim()
            .replaceFirst("(?i)\\.(?:jpe?g|png|webp)$", "")
            .replaceFirst("^\\.+", "").trim();
        if (name.isEmpty()) {
            return "示例图片";
        }
        // Truncates by code points to at most 50, so a surrogate pair is never split.
        int end = name.offsetByCodePoints(0, Math.min(name.codePointCount(0, name.length()), 50));
        return name.substring(0, end);
    }

    private void finish(boolean success) {
        // Always runs on the UI thread, so saving is reset there whichever thread reports the
        // result.
        activity.runOnUiThread(() -> {
            saving = false;
            toast(success ? "图片已保存到相册" : "保存图片失败，请重试");
        });
    }

    private void toast(String message) {
        // The application context is used, so the toast is not tied to the activity instance.
        Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
}
