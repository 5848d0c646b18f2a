/*
 * Robolectric tests that MainActivity opens the portal with its four named page bridges attached,
 * and that an orientation change keeps the same activity and the page that was open.
 */
package com.ralnolin.flowline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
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
        // These names are the channels a page can post to; adding or renaming a bridge changes
        // this set.
        assertEquals(Set.of("FlowlineOfflineOrdersNative", "FlowlinePasskey", "FlowlineDeviceLogin", "FlowlinePhotoAlbum"),
                WebMessageChannel.listenerNames(webView));
    }

    @Test
    public void turningThePhoneKeepsTheOpenPage() {
        Pages pages = new Pages();
        pages.webView.loadUrl("https://portal.example/orders/7");
        Configuration turned = new Configuration(pages.activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        pages.controller.configurationChange(turned);
        // The controller still holds the same activity after the change, so the WebView was not
        // rebuilt and its last URL is the order page, not the portal.
        assertSame(pages.activity, pages.controller.get());
        assertEquals("https://portal.example/orders/7", shadowOf(pages.webView).getLastLoadedUrl());
    }
}
