/*
 * Hosts the portal in a single JavaScript-enabled WebView and joins four page bridges and an
 * update manager to it and to the activity's callbacks. onCreate builds the view, registers the
 * offline-order bridge through a static call, creates the other bridges and the updater, and only
 * then loads the portal. Resume, menu and activity-result callbacks go to the updater, and
 * permission results and finished page loads go to the photo bridge. onDestroy stops the updater
 * and every bridge object before calling super.
 */
package com.ralnolin.flowline;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

/**
 * The launcher activity: one WebView on the portal, with every page bridge and the updater joined
 * to it.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends FragmentActivity {
    private static final String PORTAL_URL = "https://portal.example/";

    private PasskeyBridge passkeyBridge;
    private DeviceLoginBridge deviceLoginBridge;
    private PhotoAlbumBridge photoAlbumBridge;
    private AppUpdateManager appUpdateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // The client reads photoAlbumBridge only when a page finishes loading; that field is
        // assigned below before loadUrl starts the first load, so the first callback finds it set.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                photoAlbumBridge.onPageFinished(url);
            }
        });
        setContentView(webView);
        OfflineOrderBridge.register(this, webView);
        passkeyBridge = new PasskeyBridge(this, webView);
        deviceLoginBridge = new DeviceLoginBridge(this, webView);
        photoAlbumBridge = new PhotoAlbumBridge(this, webView);
        appUpdateManager = new AppUpdateManager(this);
        // The portal is loaded last, after every bridge has been attached to the WebView.
        webView.loadUrl(PORTAL_URL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        appUpdateManager.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("检查更新");
        return true;
    }

    /**
     * Any selected item starts a manual check, since the menu only ever holds the one entry added
     * above.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        appUpdateManager.checkManually();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is passed on; the result code and data are not used here.
        appUpdateManager.handleActivityResult(requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        photoAlbumBridge.handlePermissionResult(requestCode);
    }

    @Override
    protected void onDestroy() {
        // The updater and bridges are shut down before super.onDestroy so they stop while the
        // activity still exists.
        appUpdateManager.destroy();
        passkeyBridge.cancel();
        deviceLoginBridge.cancel();
        photoAlbumBridge.close();
        super.onDestroy();
    }
}
