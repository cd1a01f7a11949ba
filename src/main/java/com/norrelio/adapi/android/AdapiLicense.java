/*
 * Wraps a native license library behind a Java object that holds a native handle. The JNI library
 * is loaded once, either in the static block or later from an explicit directory. Each open
 * overload parses a license from a buffer or file, evaluated at a time in milliseconds, and wraps
 * a nonzero handle. Instance queries then go through that handle until close is called.
 */
package com.norrelio.adapi.android;

import android.util.Log;

import java.io.File;
import java.lang.reflect.Field;

@SuppressWarnings("unused")
public class AdapiLicense {

    /**
     * Status codes; postNativeInit passes each ADAPI_FEATURE_ field name to featureStatusValueOf
     * and requires the same value, so adding or renaming one needs a matching native value.
     */
    public static final int ADAPI_FEATURE_DISABLED = 0x0;
    public static final int ADAPI_FEATURE_UNTRUSTY = 0x1;
    public static final int ADAPI_FEATURE_EXPIRED = 0x2;
    public static final int ADAPI_FEATURE_INACTIVE = 0x3;
    public static final int ADAPI_FEATURE_FREE = 0x4;
    public static final int ADAPI_FEATURE_ENABLED = 0x5;

    private static final boolean DEBUG = false;
    private static final String TAG = "AdapiLicense";

    /**
     * Native handle from openBuffer or openFile; only nonzero values reach the constructor.
     */
    private long mHandle;

    private AdapiLicense(long handle) {
        mHandle = handle;
    }

    /**
     * Set only after a load call returns, so if the static load fails, loadJNI can still be
     * retried with a library directory.
     */
    static private boolean gInitialized = false;

    static private final String JNI_SHARED_LIBRARY = "adapi_license_jni";

    static {
        try {
            AdapiLicense.loadJNI(null);
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "initialized without lib" + JNI_SHARED_LIBRARY + ".so");
        }
    }

    static public void loadJNI(File libraryDir) {
        if (!gInitialized) {
            if (libraryDir == null) {
                System.loadLibrary(JNI_SHARED_LIBRARY);
            } else {
                // Loads lib<name>.so by absolute path from the given directory instead of the
                // system library search path.
                System.load(new File(libraryDir, "lib" + JNI_SHARED_LIBRARY + ".so").getPath());
            }
            gInitialized = true;
        }
    }

    static public native String featureStatusToString(int status);

    static public native int featureStatusValueOf(String status);

    /**
     * Checks every declared field with the ADAPI_FEATURE_ prefix, so DEBUG, TAG and the rest are
     * skipped, and throws on the first whose Java value differs from the native one.
     */
    @SuppressWarnings("all")
    static private void postNativeInit() throws Exception {
        try {
            final Class<AdapiLicense> cls = AdapiLicense.class;
            for (Field f : cls.getDeclaredFields()) {
                final String name = f.getName();
                if (!name.startsWith("ADAPI_FEATURE_")) {
                    continue;
                }
                int value = featureStatusValueOf(name);
                if (f.getInt(cls) != value) {
                    throw new Exception(name + " is not matched with native library");
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "postNativeInit", ex);
            throw ex;
        }
    }

    static private native long openBuffer(byte[] buffer, long when);

    static public AdapiLicense open(byte[] buffer, long when) {
        final long handle = openBuffer(buffer, when);
        // A zero handle means the native open failed, which callers see as null.
        if (handle != 0) {
            return new AdapiLicense(handle);
        }
        return null;
    }

    static public AdapiLicense open(byte[] buffer) {
        // Overloads without a time evaluate the license at the current wall-clock time.
        return AdapiLicense.open(buffer, System.currentTimeMillis());
    }

    static private native long openFile(String pathname, long when);

    static public AdapiLicense open(String pathname, long when) {
        final long handle = openFile(pathname, when);
        if (handle != 0) {
            return new AdapiLicense(handle);
        }
        return null;
    }

    static public AdapiLicense open(String pathname) {
        return AdapiLicense.open(pathname, System.currentTimeMillis());
    }

    static public AdapiLicense open(File file, long when) {
        return AdapiLicense.open(file.getPath(), when);
    }

    static public AdapiLicense open(File file) {
        return AdapiLicense.open(file, System.currentTimeMillis());
    }

    public native String getSigner();

    public native long getSerial();

    public native boolean searchSubject(String subject);

    public native int getFeatureStatus(String subject, String feature);

    public native void updateFeatureStatus(String subject, String[] features, int[] out_status);

    public native void close();
}
