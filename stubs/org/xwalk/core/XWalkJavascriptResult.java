// Stand-in for Crosswalk's XWalkJavascriptResult (org.xwalk.core): see XWalkView.
package org.xwalk.core;

public interface XWalkJavascriptResult {
    void confirm();

    void cancel();
}
