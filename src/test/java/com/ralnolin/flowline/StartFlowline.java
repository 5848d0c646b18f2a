package com.ralnolin.flowline;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralnolin.flowline.stubs.WebMessageChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start example: launches MainActivity under Robolectric as Android would, prints what
 * its WebView loaded and the page bridges registered on it, and ends. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFlowline {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Page bridges: " + String.join(", ", WebMessageChannel.listenerNames(webView)));
    }
}
