// Stand-in for Crosswalk's XWalkUIClient (org.xwalk.core): see XWalkView.
package org.xwalk.core;

import android.net.Uri;
import android.webkit.ValueCallback;

public class XWalkUIClient {
    public enum LoadStatus {
        FINISHED, FAILED, CANCELLED
    }

    public enum JavascriptMessageType {
        JAVASCRIPT_ALERT, JAVASCRIPT_CONFIRM, JAVASCRIPT_PROMPT, JAVASCRIPT_BEFOREUNLOAD
    }

    public XWalkUIClient(XWalkView view) {
    }

    public void onPageLoadStarted(XWalkView view, String url) {
    }

    public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
    }

    public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        uploadFile.onReceiveValue(null);
    }

    /**
     * No dialog is shown here: the dialog is left unhandled.
     */
    public boolean onJavascriptModalDialog(XWalkView view, JavascriptMessageType type, String url, String message,
            String defaultValue, XWalkJavascriptResult result) {
        // Crosswalk's default shows the alert, confirm or prompt and returns true, while this stub
        // returns false.
        return false;
    }

    public void onScaleChanged(XWalkView view, float oldScale, float newScale) {
    }
}
