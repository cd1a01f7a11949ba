// Stand-in for Crosswalk's XWalkNavigationHistory (org.xwalk.core): see XWalkView. The view keeps
// no history, so there is nothing to clear.
package org.xwalk.core;

public class XWalkNavigationHistory {
    public void clear() {
    }
}
