package com.evrerel.ercs.mail.view;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.k9mail_library.Body;
import com.evrerel.ercs.k9mail_library.Part;
import com.evrerel.ercs.k9mail_library.internet.MimeTree;
import com.evrerel.ercs.k9mail_library.internet.MimeUtility;

/**
 * Serves the cid: pictures of a shown mail from the mail's own parts; links are not followed
 * inside the view.
 */
public class MailWebViewClient extends WebViewClient {
    private static final String CID_SCHEME = "cid:";

    private final Part mRootPart;

    public static WebViewClient newInstance(Part rootPart) {
        return new MailWebViewClient(rootPart);
    }

    private MailWebViewClient(Part rootPart) {
        this.mRootPart = rootPart;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (url == null || !url.regionMatches(true, 0, CID_SCHEME, 0, CID_SCHEME.length())) {
            return null;
        }
        String contentId = url.substring(CID_SCHEME.length());
        try {
            Part part = MimeTree.findByContentId(mRootPart, contentId);
            if (part == null) {
                return null;
            }
            Body body = part.getBody();
            String mimeType = MimeUtility.getHeaderParameter(part.getContentType(), null);
            return new WebResourceResponse(mimeType, null, body.getInputStream());
        } catch (Exception e) {
            MyLogger.getLogger().w("MailWebViewClient: cannot serve " + url, e);
            return null;
        }
    }
}
