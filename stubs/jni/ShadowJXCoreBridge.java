// Stand-in for the native libraries signapps_jni and jxcore_bridge_jni: the JXcore (Node.js)
// engine and its bridge, given to JXCoreBridge's native methods as a Robolectric shadow. No script
// runs, since the engine's own program is not part of this project: the engine keeps what it was
// started with and records each extension's callback, in order, for a run or a test to read.
package jni;

import android.util.Log;

import com.norrelio.jxcore.JXCoreBridge;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JXCoreBridge.class)
public class ShadowJXCoreBridge {
    private static final String TAG = "JXCoreEngine";

    /**
     * One callback that an extension gave the engine: the script's callback handle, the error,
     * and the result (a String or a byte[]).
     */
    public static class Callback {
        public final long callback;
        public final String error;
        public final Object result;

        Callback(long callback, String error, Object result) {
            this.callback = callback;
            this.error = error;
            this.result = result;
        }
    }

    private static String gHomePath = null;
    private static String gWorkingPath = null;
    private static String gConfigurationJson = null;
    private static boolean gRunning = false;
    private static final List<Callback> gCallbacks = new ArrayList<>();

    @Implementation
    protected static synchronized boolean initService(String homePath, String workingPath, String configurationJson) {
        gHomePath = homePath;
        gWorkingPath = workingPath;
        gConfigurationJson = configurationJson;
        Log.i(TAG, "initService: home = " + homePath + ", work = " + workingPath + ", configuration = " + configurationJson);
        return true;
    }

    @Implementation
    protected static synchronized boolean startService() {
        gRunning = true;
        Log.i(TAG, "startService");
        return true;
    }

    @Implementation
    protected static synchronized boolean stopService() {
        gRunning = false;
        Log.i(TAG, "stopService");
        return true;
    }

    @Implementation
    protected static void callbackByteArray(long callback, String error, byte[] object) {
        Log.i(TAG, "callback #" + callback + ": error = " + error + ", result = "
                + (object == null ? null : object.length + " bytes"));
        record(new Callback(callback, error, object));
    }

    @Implementation
    protected static void callbackJsonString(long callback, String error, String object) {
        Log.i(TAG, "callback #" + callback + ": error = " + error + ", result = " + object);
        record(new Callback(callback, error, object));
    }

    private static synchronized void record(Callback callback) {
        gCallbacks.add(callback);
    }

    public static synchronized String getHomePath() {
        return gHomePath;
    }

    public static synchronized String getWorkingPath() {
        return gWorkingPath;
    }

    public static synchronized String getConfigurationJson() {
        return gConfigurationJson;
    }

    public static synchronized boolean isRunning() {
        return gRunning;
    }

    /**
     * The first callback with this handle, or null while none has come.
     */
    public static synchronized Callback getCallback(long callback) {
        for (Callback c : gCallbacks) {
            if (c.callback == callback) return c;
        }
        return null;
    }

    /**
     * A fresh engine, as after the process ends.
     */
    public static synchronized void reset() {
        gHomePath = null;
        gWorkingPath = null;
        gConfigurationJson = null;
        gRunning = false;
        gCallbacks.clear();
    }
}
