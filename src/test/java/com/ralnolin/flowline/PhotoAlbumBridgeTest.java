/*
 * Drives the page's photo-album bridge end to end under Robolectric: each test serves responses
 * from the in-process HTTPS hosts, posts a save request as the portal page, waits for a toast,
 * then checks the requests that reached the server and the images in the media store. The tests
 * pin these rules: only portal photo paths are fetched, the page cookie goes to the portal but not
 * across a redirect, and only a redirect to the COS host is followed. A GIF type or a short body
 * leaves nothing behind, and a second save while one runs is turned away. On Android 9 the bridge
 * must first get storage permission, then writes a file that is entered into the media store.
 */
package com.ralnolin.flowline;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.CookieManager;

import com.ralnolin.flowline.stubs.HttpsHosts;
import com.ralnolin.flowline.stubs.WebMessageChannel;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumBridgeTest {
    private static final String PHOTO = "/api/shipment-photos/42/image";
    private static final String COS = "photos-1250000000.cos.ap-guangzhou.myqcloud.com";
    /**
     * Plain text rather than real JPEG data; the saves still succeed with it under image/jpeg and
     * image/png headers.
     */
    private static final byte[] JPEG = "jpeg bytes of the shipment".getBytes(UTF_8);
    private Pages pages;

    @Before
    public void start() throws Exception {
        // Clears the responses and requests of earlier tests, so each test starts with every path
        // answering 404.
        HttpsHosts.start();
        // The session cookie that the first test expects on the portal request and the redirect
        // test expects to be absent on the COS request.
        CookieManager.getInstance().setCookie("https://portal.example/", "session=abc");
        pages = new Pages();
    }

    private void save(String url) throws Exception {
        pages.post("FlowlinePhotoAlbum", "https://portal.example",
                new JSONObject().put("url", url).put("name", "货物 1.JPG").toString());
    }

    private static void servePhoto(String host, String path, String type, byte[] body) {
        HttpsHosts.serve(host, path, 200, Map.of("Content-Type", type), body);
    }

    private static void awaitToast(String text) {
        // Compares only the latest toast, so a test awaiting the same text twice must reset the
        // toasts between the two waits.
        Pages.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Each saved image as name, folder and pending flag, with its bytes. */
    private List<Object[]> savedImages() throws Exception {
        ContentResolver resolver = pages.activity.getContentResolver();
        List<Object[]> images = new ArrayList<>();
        try (Cursor cursor = resolver.query(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.RELATIVE_PATH, MediaStore.Images.Media.IS_PENDING}, null, null, null)) {
            // Query may return null; the loop then yields an empty list.
            while (cursor != null && cursor.moveToNext()) {
                try (InputStream input = resolver.openInputStream(ContentUris.withAppendedId(
                        MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), cursor.getLong(0)))) {
                    images.add(new Object[] {cursor.getString(1) + " in " + cursor.getString(2) + " pending " + cursor.getInt(3),
                            input.readAllBytes()});
                }
            }
        }
        return images;
    }

    @Test
    public void portalPhotoIsSavedToTheAlbumWithThePageCookie() throws Exception {
        // The values of the document-start scripts must be exactly the two portal origins, so the
        // bridge is offered only to those pages.
        assertEquals(Set.of("https://portal.example", "https://www.portal.example"),
                WebMessageChannel.documentStartScripts(pages.webView).values().iterator().next());
        servePhoto("portal.example", PHOTO, "image/jpeg", JPEG);
        save("https://portal.example" + PHOTO);
        awaitToast("图片已保存到相册");
        assertEquals("session=abc", HttpsHosts.requests("portal.example", PHOTO).get(0).headers().getFirst("Cookie"));
        List<Object[]> images = savedImages();
        assertEquals(1, images.size());
        // Pending 0 means the entry was finished after the bytes were written.
        assertEquals("货物 1.jpg in Pictures/示例 pending 0", images.get(0)[0]);
        assertArrayEquals(JPEG, (byte[]) images.get(0)[1]);
    }

    @Test
    public void onlyACosRedirectIsFollowedAndOnlyWithoutTheCookie() throws Exception {
        HttpsHosts.serve("portal.example", PHOTO, 302, Map.of("Location", "https://" + COS + "/p/42.jpg"), new byte[0]);
        servePhoto(COS, "/p/42.jpg", "image/png", JPEG);
        save("https://portal.example" + PHOTO);
        awaitToast("图片已保存到相册");
        // The COS request must carry no Cookie header even though the first hop to the portal did.
        assertNull(HttpsHosts.requests(COS, "/p/42.jpg").get(0).headers().getFirst("Cookie"));
        assertEquals(1, savedImages().size());

        // A redirect to any other host fails with the error toast and adds no image.
        HttpsHosts.serve("portal.example", "/api/uploads/a1", 302, Map.of("Location", "https://cdn.example/a1.jpg"), new byte[0]);
        save("https://portal.example/api/uploads/a1");
        awaitToast("保存图片失败，请重试");
        assertEquals(1, savedImages().size());
    }

    @Test
    public void wrongTypeOrShortBodyFailsAndKeepsNothing() throws Exception {
        servePhoto("portal.example", PHOTO, "image/gif", JPEG);
        save("https://portal.example" + PHOTO);
        awaitToast("保存图片失败，请重试");
        // Without this reset, the second wait below would pass at once on the first failure toast.
        ShadowToast.reset();
        // The declared length of 100 exceeds the body, so the stub server drops the connection
        // mid-body.
        HttpsHosts.serve("portal.example", PHOTO, 200, Map.of("Content-Type", "image/webp", "Content-Length", "100"), JPEG);
        save("https://portal.example" + PHOTO);
        awaitToast("保存图片失败，请重试");
        assertTrue(savedImages().isEmpty());
    }

    @Test
    public void requestsOutsideThePortalPhotosAreIgnoredAndOneSaveRunsAtATime() throws Exception {
        // Wrong host, wrong path and a dot-dot path are each dropped without any toast.
        save("https://www.portal.example" + PHOTO);
        save("https://portal.example/api/files/42");
        save("https://portal.example/api/uploads/..");
        // Runs the queued main-thread work so that any toast these saves would post has shown
        // before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());

        servePhoto("portal.example", PHOTO, "image/jpeg", JPEG);
        save("https://portal.example" + PHOTO);
        // Arrives while the first save still runs: it gets the busy toast at once and makes no
        // second request, as the count of one shows.
        save("https://portal.example" + PHOTO);
        assertEquals("正在保存，请稍候", ShadowToast.getTextOfLatestToast());
        awaitToast("图片已保存到相册");
        assertEquals(1, HttpsHosts.requests("portal.example", PHOTO).size());
    }

    /** The system's answer to the activity's permission request, as the activity receives it. */
    private void answerPermission(String[] permissions, int result) {
        // The who prefix makes the activity treat this as a permission result rather than an
        // ordinary activity result.
        shadowOf(pages.activity).internalCallDispatchActivityResult("@android:requestPermissions:", 0x1008, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
    }

    @Test
    public void android9AsksForStorageAndScansTheSavedFile() throws Exception {
        servePhoto("portal.example", PHOTO, "image/jpeg", JPEG);
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "示例");
        // A file of the same name already sits in the album, so the bridge must save under another
        // name.
        assertTrue(album.mkdirs());
        Files.write(new File(album, "货物 1.jpg").toPath(), new byte[] {1});
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Android 9 makes the bridge take the storage-permission path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            save("https://portal.example" + PHOTO);
            assertEquals(storage[0], shadowOf(pages.activity).getLastRequestedPermission().requestedPermissions[0]);
            // A denial ends with the permission toast and no download request.
            answerPermission(storage, PackageManager.PERMISSION_DENIED);
            assertEquals("请允许存储权限后再保存到相册", ShadowToast.getTextOfLatestToast());
            assertTrue(HttpsHosts.requests("portal.example", PHOTO).isEmpty());

            save("https://portal.example" + PHOTO);
            // Granted on the application before the answer arrives, so a permission check made
            // after the result passes.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
            answerPermission(storage, PackageManager.PERMISSION_GRANTED);
            awaitToast("图片已保存到相册");
        } finally {
            // Set back even when an assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // The saved copy gets an eight-hex-digit prefix; the earlier one-byte file keeps its name.
        File[] files = album.listFiles((directory, name) -> name.matches("[0-9a-f]{8}-货物 1\\.jpg"));
        assertEquals(1, files.length);
        assertArrayEquals(JPEG, Files.readAllBytes(files[0].toPath()));
    }
}
