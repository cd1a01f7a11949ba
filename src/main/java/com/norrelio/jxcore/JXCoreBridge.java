/*
 * Java entry point to a native service: the static block loads the JNI library, initialize hands
 * the context to five extension classes and then passes the home and working paths and the
 * configuration JSON text to native initService, after which startService and stopService control
 * the service.
 */
package com.norrelio.jxcore;

import android.util.Log;

import com.norrelio.jxcore.extension.JXAssetManager;
import com.norrelio.jxcore.extension.JXContext;
import com.norrelio.jxcore.extension.JXHardware;
import com.norrelio.jxcore.extension.JXLicenseManager;
import com.norrelio.jxcore.extension.JXThumbnailUtils;

import java.io.File;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class JXCoreBridge {
    private static final String TAG = "JXCoreBridge";

    private static native boolean initService(
        String homePath, String workingPath, String configurationJson);

    public static native int getState();

    /**
     * Each callback method reports an error string, plus any result, for the native callback
     * handle it is given.
     */
    public static native void callbackVoid(long callback, String error);

    public static native void callbackByteArray(long callback, String error, byte[] object);

    public static native void callbackJsonString(long callback, String error, String object);

    static {
        try {
            System.loadLibrary("jxcore_bridge_jni");
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "initialized without libjxcore_bridge_jni.so");
        }
    }

    /**
     * Synchronized so concurrent callers cannot interleave extension setup with native init; every
     * extension is set up before initService runs.
     */
    public static synchronized boolean initialize(JXCoreContext context, File path_home, File path_work, JSONObject configuration) {
        JXAssetManager.initialize(context);
        JXContext.initialize(context);
        JXHardware.initialize(context);
        JXLicenseManager.initialize(context);
        JXThumbnailUtils.initialize(context);
        return JXCoreBridge.initService(path_home.getPath(), path_work.getPath(), configuration.toString());
    }

    public static native boolean startService();

    public static native boolean stopService();
}
