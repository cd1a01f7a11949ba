// Stand-in for Crosswalk's XWalkCookieManager (org.xwalk.core): see XWalkView. Cookies come from
// the platform's CookieManager.
package org.xwalk.core;

import android.webkit.CookieManager;

public class XWalkCookieManager {
    public String getCookie(String url) {
        return CookieManager.getInstance().getCookie(url);
    }
}
