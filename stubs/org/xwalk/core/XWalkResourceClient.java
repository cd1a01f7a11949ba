// Stand-in for Crosswalk's XWalkResourceClient (org.xwalk.core): see XWalkView.
package org.xwalk.core;

import android.net.http.SslError;
import android.webkit.ValueCallback;

import java.io.InputStream;
import java.util.Map;

public class XWalkResourceClient {
    public XWalkResourceClient(XWalkView view) {
    }

    /**
     * null lets the view load the request itself.
     */
    public XWalkWebResourceResponse shouldInterceptLoadRequest(XWalkView view, XWalkWebResourceRequest request) {
        return null;
    }

    /**
     * mimeType and encoding are dropped here, unlike Crosswalk, whose response keeps both.
     */
    public XWalkWebResourceResponse createXWalkWebResourceResponse(String mimeType, String encoding, InputStream data) {
        return new XWalkWebResourceResponse(data, 200, "OK", null);
    }

    public XWalkWebResourceResponse createXWalkWebResourceResponse(String mimeType, String encoding, InputStream data,
            int statusCode, String reasonPhrase, Map<String, String> responseHeaders) {
        return new XWalkWebResourceResponse(data, statusCode, reasonPhrase, responseHeaders);
    }

    public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
        callback.onReceiveValue(false);
    }
}
