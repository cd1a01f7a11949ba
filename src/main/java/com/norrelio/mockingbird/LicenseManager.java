/*
 * Wraps AdapiLicenseManager, which stores licenses in the app's private "license" directory, and
 * keeps the list of subject strings that every install and feature query is checked against. The
 * constructor builds the initial list with a null model, and setLicenseModel rebuilds it.
 */
package com.norrelio.mockingbird;

import android.content.Context;
import android.provider.Settings;
import android.util.ArraySet;
import android.util.Log;

import com.norrelio.adapi.android.AdapiLicenseManager;
import com.norrelio.util.Id;
import com.norrelio.util.NetworkUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseManager
{
    private static final String TAG = "LicenseManager";
    private static final boolean DEBUG = BuildConfig.DEBUG;

    public static final String PACKAGE_TYPE = "application/vnd.adapi-package";
    private static final String LICENSE_DIR = "license";

    private final Context mContext;
    private final AdapiLicenseManager mManager;
    private String[] mSubjects = {};

    public LicenseManager(Context context)
    {
        mContext = context;
        mManager = new AdapiLicenseManager(context.getDir(LICENSE_DIR, Context.MODE_PRIVATE));
        try
        {
            setLicenseModel(null);
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * Rebuilds the list from scratch on each call. Only the exact model string tested below adds
     * the wildcard subject, plus a MAC-based subject on the two named device families when eth0
     * has an address. Every model, null included, adds an android-id subject when that setting
     * exists, and the set drops duplicates. For example, a null model with id "abc" gives just
     * {"android-id:abc"}.
     */
    public void setLicenseModel(String model) throws Exception
    {
        if(DEBUG) Log.d(TAG, "setLicenseModel: model = " + model);
        ArraySet<String> subjects = new ArraySet<String>();
        if(model != null && model.equals("viewsonic"))
        {
            String familyName = Id.getModelFamilyName();
            if(familyName.equalsIgnoreCase("ViewSonic CDM4300R") || familyName.equalsIgnoreCase("ViewSonic CDE4302"))
            {
                String mac = NetworkUtils.getHardwareAddressByName("eth0");
                if(mac != null) subjects.add("viewsonic-android-mac:" + mac);
            }

            subjects.add("viewsonic-android:*");
        }

        String android_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if(android_id != null) subjects.add("android-id:" + android_id);

        mSubjects = subjects.toArray(new String[0]);
    }

    public JSONArray installLicense(String filePath) throws Exception
    {
        if(DEBUG) Log.d(TAG, "installLicense: filePath = " + filePath);
        // The file is checked against the subjects from the latest setLicenseModel call.
        return mManager.installLicense(new File(filePath), mSubjects);
    }

    public JSONObject queryFeatureStatus(String[] features) throws Exception
    {
        return mManager.queryFeatureStatus(features, mSubjects);
    }

    public JSONArray getSubjects() throws Exception
    {
        return new JSONArray(mSubjects);
    }
}
