/*
 * Services a host supplies to the bridge: Android context, handler, quirks, license manager,
 * per-display activity settings, window thumbnail capture and starting an activity on a display.
 */
package com.norrelio.jxcore;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.norrelio.mockingbird.LicenseManager;
import com.norrelio.mockingbird.Quirks;

@SuppressWarnings("UnusedReturnValue")
public interface JXCoreContext {

    LicenseManager getLicenseManager();

    Context getContext();

    /**
     * Mutable per-display settings, defaulting to not in standby and no shared preferences.
     */
    class ActivitySettings {
        public boolean standby = false;
        public SharedPreferences sharedPreferences = null;
    }

    ActivitySettings getDisplayActivitySettings(int displayId);

    void applyDisplayActivitySettings(int displayId);

    Handler getHandler();

    Quirks getQuirks();

    /**
     * Asynchronous results come back through these callbacks, each carrying a Throwable and the
     * result value in one call.
     */
    abstract class GetByteArrayCallback {
        public abstract void onFinishGetByteArray(Throwable exception, byte[] object);
    }

    abstract class GetJsonStringCallback {
        public abstract void onFinishGetJsonString(Throwable exception, String object);
    }

    void captureWindowThumbnail(int nativeWindow, GetByteArrayCallback callback);

    void startActivity(int displayId, Intent intent);

}
