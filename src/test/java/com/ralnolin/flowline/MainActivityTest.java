package com.ralnolin.flowline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralnolin.flowline.stubs.WebMessageChannel;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsThePortalWithEveryPageBridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://portal.example/", shadowOf(webView).getLastLoadedUrl());
        assertEquals(Set.of("FlowlineOfflineOrdersNative", "FlowlinePasskey", "FlowlineDeviceLogin", "FlowlinePhotoAlbum"),
                WebMessageChannel.listenerNames(webView));
    }
}
