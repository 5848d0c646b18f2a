package com.ralnolin.flowline;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.ralnolin.flowline.stubs.WebMessageChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start example: launches MainActivity under Robolectric as Android would (see Pages),
 * prints what its WebView loaded and the page bridges registered on it, and ends. Not part of the
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFlowline {
    @Test
    public void start() {
        WebView webView = new Pages().webView;
        System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Page bridges: " + String.join(", ", WebMessageChannel.listenerNames(webView)));
    }
}
