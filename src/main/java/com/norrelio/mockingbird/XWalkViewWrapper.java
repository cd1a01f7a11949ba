/*
 * A Crosswalk view whose onHide() and pauseTimers() only log in debug builds, so hiding the view
 * leaves it and its timers running; the ForReal methods call the superclass versions when that is
 * wanted.
 */
package com.norrelio.mockingbird;

import android.content.Context;
import android.util.Log;

import org.xwalk.core.XWalkView;

class XWalkViewWrapper extends XWalkView {
    private static final String TAG = "XWalkViewWrapper";
    private static final boolean DEBUG = BuildConfig.DEBUG;

    public XWalkViewWrapper(Context context) {
        super(context);
    }

    @Override
    public void onHide() {
        if (DEBUG) {
            Log.d(TAG, "bypass onHide()");
        }
    }

    public void onHideForReal() {
        super.onHide();
    }

    @Override
    public void pauseTimers() {
        if (DEBUG) {
            Log.d(TAG, "bypass pauseTimers()");
        }
    }

    public void pauseTimersForReal() {
        super.pauseTimers();
    }
}
