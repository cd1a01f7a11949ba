package com.norrelio.mockingbird;

import android.content.Context;
import android.content.pm.PackageManager;

import com.norrelio.util.AudioOut;

/**
 * The profile of the device the app runs on: what the display and audio extensions may offer, and
 * hooks for work that a device needs beyond the window's own.
 */
public class Quirks
{
    public boolean disableWideViewPort = false;
    public boolean supportAutoRotation = false;
    /**
     * Bit r allows a user rotation of r*90 degrees.
     */
    public int supportUserRotation = 0;
    public boolean supportScreenBrightness = false;
    public boolean supportStreamMusicAudioOut = false;
    /**
     * A separate audio output of the display, or null when it has none.
     */
    public AudioOut displayAudioOut = null;

    public static Quirks create(Context context)
    {
        Quirks quirks = new Quirks();
        quirks.supportAutoRotation = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        quirks.supportUserRotation = 0xf;
        quirks.supportScreenBrightness = true;
        quirks.supportStreamMusicAudioOut = true;
        return quirks;
    }

    // The window's own flags and attributes do this work on a device without special needs, so
    // these hooks do nothing here.

    public void blankScreen(boolean blank)
    {
    }

    public void setScreenBrightness(float screenBrightness)
    {
    }

    public void recover()
    {
    }
}
