/*
 * Bridges license operations to the license manager held by the shared context, and runs every one
 * of them on one dedicated background looper thread so that the caller returns at once. initialize
 * must run first: it stores the context and creates the thread and its Handler, which every other
 * method uses. Each query method posts a Runnable that calls the manager. That Runnable turns the
 * JSON result into a string, or the exception into an error string, and hands both to JXCoreBridge
 * along with the funct handle. Because all work goes through one Handler, requests run one at a
 * time in the order they were posted.
 */
package com.norrelio.jxcore.extension;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.norrelio.jxcore.JXCoreBridge;
import com.norrelio.jxcore.JXCoreContext;
import com.norrelio.mockingbird.LicenseManager;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("JavascriptInterface")
public class JXLicenseManager
{
    private static final String TAG = "JXLicenseManager";
    private static JXCoreContext gContext = null;
    private static Handler gHandler = null;
    private static HandlerThread gHandlerThread = null;

    /**
     * A repeat call replaces the context but keeps the existing thread, because the thread is only
     * created while gHandler is null. The method is synchronized so that two first calls cannot
     * both start a thread.
     */
    public static synchronized void initialize(final JXCoreContext context)
    {
        gContext = context;
        if(gHandler == null)
        {
            gHandlerThread = new HandlerThread("JXLicenseManager");
            gHandlerThread.start();
            gHandler = new Handler(gHandlerThread.getLooper());
        }
    }

    /**
     * The manager is fetched on the caller's thread, but the model change itself runs later on the
     * background thread. Failures are only logged, and no result reaches the caller.
     */
    public static void setLicenseModel(final String model) throws Exception
    {
        final LicenseManager lm = gContext.getLicenseManager();
        gHandler.post(new Runnable() {
            @Override
            public void run() {
                try
                {
                    lm.setLicenseModel(model);
                }
                catch(Exception ex)
                {
                    Log.e(TAG, "setLicenseModel", ex);
                }
            }
        });
    }

    /**
     * funct is passed back unchanged to JXCoreBridge.callbackJsonString. On success it receives
     * (null, JSON array text); on failure it receives (exception text, null).
     */
    public static void installLicense(final String filePath, final long funct) throws Exception
    {
        final LicenseManager lm = gContext.getLicenseManager();
        gHandler.post(new Runnable() {
            @Override
            public void run() {
                String error = null;
                String result = null;
                try
                {
                    JSONArray jsonResult = lm.installLicense(filePath);
                    result = jsonResult.toString();
                }
                catch(Exception ex)
                {
                    error = ex.toString();
                }

                // This is kept in its own try so that a failing callback is logged instead of
                // escaping run() on the handler thread.
                try
                {
                    JXCoreBridge.callbackJsonString(funct, error, result);
                }
                catch(Exception ex)
                {
                    Log.e(TAG, "installLicense: callbackJsonString: " + ex.toString());
                }
            }
        });
    }

    public static void queryFeatureStatus(final String jsonStrFeatures, final long funct) throws Exception
    {
        final LicenseManager lm = gContext.getLicenseManager();
        gHandler.post(new Runnable() {
            @Override
            public void run() {
                String error = null;
                String result = null;
                try
                {
                    // jsonStrFeatures must be JSON array text, and a parse error is reported as
                    // the callback error. Each element goes through String.valueOf, so ["a", 5]
                    // becomes {"a", "5"}.
                    JSONArray jsonFeatures = new JSONArray(jsonStrFeatures);
                    String[] features = new String[jsonFeatures.length()];
                    for(int i = 0; i < features.length; i++) features[i] = String.valueOf(jsonFeatures.opt(i));

                    JSONObject jsonResult = lm.queryFeatureStatus(features);
                    result = jsonResult.toString();
                }
                catch(Exception ex)
                {
                    error = ex.toString();
                }

                try
                {
                    JXCoreBridge.callbackJsonString(funct, error, result);
                }
                catch(Exception ex)
                {
                    Log.e(TAG, "installLicense: callbackJsonString: " + ex.toString());
                }
            }
        });
    }

    /**
     * Reports, through the same callback pattern, the subject strings the manager currently checks
     * licenses against, as a JSON array string.
     */
    public static void getSubjects(final long funct) throws Exception
    {
        final LicenseManager lm = gContext.getLicenseManager();
        gHandler.post(new Runnable() {
            @Override
            public void run() {
                String error = null;
                String result = null;
                try
                {
                    JSONArray jsonResult = lm.getSubjects();
                    result = jsonResult.toString();
                }
                catch(Exception ex)
                {
                    error = ex.toString();
                }

                try
                {
                    JXCoreBridge.callbackJsonString(funct, error, result);
                }
                catch(Exception ex)
                {
                    Log.e(TAG, "installLicense: callbackJsonString: " + ex.toString());
                }
            }
        });
    }
}
