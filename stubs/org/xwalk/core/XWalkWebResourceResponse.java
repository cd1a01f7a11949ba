// Stand-in for Crosswalk's XWalkWebResourceResponse (org.xwalk.core): see XWalkView.
package org.xwalk.core;

import java.io.InputStream;
import java.util.Map;

/**
 * Unlike Crosswalk's response, this stub lacks MIME type, encoding and setters, so its fields
 * never change.
 */
public class XWalkWebResourceResponse {
    private final InputStream mData;
    private final int mStatusCode;
    private final String mReasonPhrase;
    private final Map<String, String> mResponseHeaders;

    XWalkWebResourceResponse(InputStream data, int statusCode, String reasonPhrase,
            Map<String, String> responseHeaders) {
        mData = data;
        mStatusCode = statusCode;
        mReasonPhrase = reasonPhrase;
        mResponseHeaders = responseHeaders;
    }

    public InputStream getData() {
        return mData;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getReasonPhrase() {
        return mReasonPhrase;
    }

    public Map<String, String> getResponseHeaders() {
        return mResponseHeaders;
    }
}
