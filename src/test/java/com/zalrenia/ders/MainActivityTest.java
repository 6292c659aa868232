package com.zalrenia.ders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String APP = "https://www.learning-portal.example/oxenEdu/oxenDers/";

    @Test
    public void opensTheLessonAppBehindThePanel() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        FrameLayout root = (FrameLayout) activity.findViewById(android.R.id.content);
        FrameLayout content = (FrameLayout) root.getChildAt(0);
        WebView webView = (WebView) content.getChildAt(0);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(APP, shadow.getLastLoadedUrl());
        assertEquals("no-cache", shadow.getLastAdditionalHttpHeaders().get("Cache-Control"));
        assertEquals("no-cache", shadow.getLastAdditionalHttpHeaders().get("Pragma"));
        View panel = content.getChildAt(1);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        WebViewClient client = shadow.getWebViewClient();
        client.onPageStarted(webView, APP, null);
        client.onPageFinished(webView, APP);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }
}
