package com.evrerel.ercs.mail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * WebView for mail HTML: no JavaScript, no file or network access beyond pictures (and those
 * only when allowed), zoomable.
 */
public class MessageWebView extends WebView {

    public MessageWebView(Context context) {
        super(context);
    }

    public MessageWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param loadRemotePictures whether pictures on the internet may be loaded
     */
    public void configure(boolean loadRemotePictures) {
        setVerticalScrollBarEnabled(true);
        setVerticalScrollbarOverlay(true);
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        setLongClickable(true);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(false);
        settings.setBlockNetworkImage(!loadRemotePictures);
        settings.setDefaultTextEncodingName("utf-8");
    }

    /**
     * Shows an HTML document or fragment.
     */
    public void setText(String html) {
        loadDataWithBaseURL("about:blank", html != null ? html : "", "text/html", "utf-8", null);
    }
}
