/*
 * Adds nothing to WebView beyond the constructor that layout inflation calls; as a distinct type
 * it is what VideoEnabledWebChromeClient's constructor takes.
 */
package com.j.android.ezt;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view whose videos VideoEnabledWebChromeClient plays full screen.
 */
public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
