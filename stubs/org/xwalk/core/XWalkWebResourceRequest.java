// Stand-in for Crosswalk's XWalkWebResourceRequest (org.xwalk.core): see XWalkView.
package org.xwalk.core;

import android.net.Uri;

/**
 * Unlike Crosswalk's, this stub omits request headers.
 */
public class XWalkWebResourceRequest {
    private final Uri mUrl;
    private final String mMethod;

    public XWalkWebResourceRequest(Uri url, String method) {
        mUrl = url;
        mMethod = method;
    }

    public Uri getUrl() {
        return mUrl;
    }

    public String getMethod() {
        return mMethod;
    }
}
