package com.ralnolin.flowline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.ralnolin.flowline.stubs.WebMessageChannel;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsThePortalWithEveryPageBridge() {
        WebView webView = new Pages().webView;
        assertEquals("https://portal.example/", shadowOf(webView).getLastLoadedUrl());
        assertEquals(Set.of("FlowlineOfflineOrdersNative", "FlowlinePasskey", "FlowlineDeviceLogin", "FlowlinePhotoAlbum"),
                WebMessageChannel.listenerNames(webView));
    }
}
