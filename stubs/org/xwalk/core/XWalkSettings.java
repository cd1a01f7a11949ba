// Stand-in for Crosswalk's XWalkSettings (org.xwalk.core): see XWalkView. No renderer reads these
// settings, so the setters keep nothing.
package org.xwalk.core;

/**
 * Crosswalk's XWalkSettings also has getters for these values, and this stub has none.
 */
public class XWalkSettings {
    public void setBuiltInZoomControls(boolean enabled) {
    }

    public void setInitialPageScale(float scaleInPercent) {
    }

    public void setSupportZoom(boolean support) {
    }

    public void setUseWideViewPort(boolean use) {
    }

    public void setLoadWithOverviewMode(boolean overview) {
    }

    public void setAllowFileAccess(boolean allow) {
    }

    public void setAllowContentAccess(boolean allow) {
    }

    public void setAllowUniversalAccessFromFileURLs(boolean flag) {
    }

    public void setMediaPlaybackRequiresUserGesture(boolean require) {
    }

    public void setSupportSpatialNavigation(boolean enable) {
    }

    public void setDomStorageEnabled(boolean flag) {
    }

    public void setDatabaseEnabled(boolean flag) {
    }

    public void setSaveFormData(boolean save) {
    }

    public void setJavaScriptCanOpenWindowsAutomatically(boolean flag) {
    }

    public void setSupportMultipleWindows(boolean support) {
    }
}
