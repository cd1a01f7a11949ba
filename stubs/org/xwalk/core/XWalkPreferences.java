// Stand-in for Crosswalk's XWalkPreferences (org.xwalk.core): see XWalkView. There is no
// renderer to debug, so no preference takes effect.
package org.xwalk.core;

public class XWalkPreferences {
    public static final String REMOTE_DEBUGGING = "remote-debugging";

    public static void setValue(String key, boolean enabled) {
    }
}
