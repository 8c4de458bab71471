/*
 * Swaps a web page's full-screen video in and out of a host layout. When the WebView calls
 * onShowCustomView, the page layout is hidden and the video view fills videoLayout.
 * onHideCustomView reverses this, tells the WebView through the stored callback and clears the
 * stored view. The optional listener hears each switch, true on entering full screen and false on
 * leaving it.
 */
package com.j.android.ezt;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Plays a page's video full screen: the page's custom view goes into the video layout in place of
 * the page, and comes back out when the video ends.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface OnToggledFullscreenListener {
        void onToggledFullscreen(boolean fullscreen);
    }

    private final View nonVideoLayout;
    private final ViewGroup videoLayout;
    private final View loadingView;
    /**
     * Non-null exactly while a video is shown full screen; onHideCustomView uses it as the showing
     * flag.
     */
    private View videoView;
    private CustomViewCallback videoCallback;
    private OnToggledFullscreenListener listener;

    public VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView,
                                       VideoEnabledWebView webView) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
    }

    public void setOnToggledFullscreen(OnToggledFullscreenListener listener) {
        this.listener = listener;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        videoView = view;
        videoCallback = callback;
        // INVISIBLE rather than GONE keeps the page's place in the layout while the video covers
        // it.
        nonVideoLayout.setVisibility(View.INVISIBLE);
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onToggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        // With no video showing there is no view to remove and no callback to call, so nothing
        // changes and the listener is not told.
        if (videoView == null) {
            return;
        }
        videoLayout.setVisibility(View.INVISIBLE);
        videoLayout.removeView(videoView);
        nonVideoLayout.setVisibility(View.VISIBLE);
        // WebChromeClient requires this call once the custom view is dismissed.
        videoCallback.onCustomViewHidden();
        videoView = null;
        if (listener != null) {
            listener.onToggledFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        // With no loading view given, the platform's default progress view is used.
        return loadingView != null ? loadingView : super.getVideoLoadingProgressView();
    }
}
