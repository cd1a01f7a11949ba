/*
 * Reports and changes audio output levels and the primary display's settings, each in a
 * synchronous form returning JSON and a callback form that reports through JXCoreBridge.
 * initialize caches system services and derives, from Quirks, the orientation name table, the list
 * of allowed user rotations and the ordered list of audio outputs; uninitialize releases those
 * outputs. An audio id is an index into that list, and only display id 0 is handled. Display state
 * lives in two places: an ActivitySettings object with its SharedPreferences (power, brightness,
 * orientation) and the system settings for rotation.
 */
package com.norrelio.jxcore.extension;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;

import com.norrelio.jxcore.JXCoreBridge;
import com.norrelio.jxcore.JXCoreContext;
import com.norrelio.mockingbird.Quirks;
import com.norrelio.util.AudioOut;
import com.norrelio.util.StreamAudioOut;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * A bridge to expose and implement APT in synchronous type
 */
@SuppressLint("JavascriptInterface")
public class JXHardware
{

    private static final String TAG = "JXHardware";

    /**
     * Set by initialize and read by every display method; Quirks decides which features are
     * reported or accepted.
     */
    private static JXCoreContext gContext = null;
    private static Quirks gQuirks = null;

    private static ContentResolver gContentResolver = null;
    private static PackageManager gPackageManager = null;
    private static AudioManager gAudioManager = null;
    private static DisplayManager gDisplayManager = null;

    /**
     * Maps ActivityInfo orientation constants to names. It is read by key when reporting and
     * searched by value when setting.
     */
    private static SparseArray<String> gScreenOrientationStrings = null;
    /**
     * Holds "auto" when auto-rotation is supported, followed by each supported rotation in
     * degrees.
     */
    private static JSONArray gAvailableUserRotations = null;

    /**
     * List position is the audio id used by getAudioSync and setAudioSync.
     */
    private static ArrayList<AudioOut> gAudioOuts = null;

    /**
     * Releases each output and empties the list but keeps the list object, so later audio calls
     * see size 0 and return null.
     */
    public synchronized static void uninitialize()
    {
        if( gAudioOuts != null )
        {
            for( final AudioOut audioOut: gAudioOuts )
                audioOut.release();
            gAudioOuts.clear();
        }
    }

    /**
     * Must be called before any other method in this class. Each call stores new tables and a new
     * list.
     */
    public synchronized static void initialize( final JXCoreContext context )
    {
        gContext = context;
        gQuirks = gContext.getQuirks();

        gContentResolver = gContext.getContext().getContentResolver();
        gPackageManager = gContext.getContext().getPackageManager();
        gAudioManager = (AudioManager)gContext.getContext().getSystemService(Context.AUDIO_SERVICE);
        gDisplayManager = (DisplayManager)gContext.getContext().getSystemService(Context.DISPLAY_SERVICE);

        gScreenOrientationStrings = new SparseArray<String>();
        gAvailableUserRotations = new JSONArray();
        gAudioOuts = new ArrayList<AudioOut>();

        gScreenOrientationStrings.put(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, "fullSensor");

        gScreenOrientationStrings.put(ActivityInfo.SCREEN_ORIENTATION_SENSOR, "sensor");
        gScreenOrientationStrings.put(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, "sensorLandscape");
        gScreenOrientationStrings.put(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, "sensorPortrait");

        gScreenOrientationStrings.put(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, "fullUser");

        gScreenOrientationStrings.put(ActivityInfo.SCREEN_ORIENTATION_USER, "user");
        gScreenOrientationStrings.put(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, "userLandscape");
        gScreenOrientationStrings.put(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, "userPortrait");

        gScreenOrientationStrings.put(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, "reverseLandscape");
        gScreenOrientationStrings.put(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, "reversePortrait");

        gScreenOrientationStrings.put(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, "landscape");
        gScreenOrientationStrings.put(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, "portrait");

        gScreenOrientationStrings.put(ActivityInfo.SCREEN_ORIENTATION_BEHIND, "behind");
        gScreenOrientationStrings.put(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, "nosensor");

        gScreenOrientationStrings.put(ActivityInfo.SCREEN_ORIENTATION_LOCKED, "locked");

        gScreenOrientationStrings.put(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, "unspecified");

        if( gQuirks.supportAutoRotation )
            gAvailableUserRotations.put("auto");
        // supportUserRotation is a bitmask in which bit r permits a rotation of r times 90
        // degrees. A mask of 0b0101 with auto-rotation supported yields ["auto",0,180].
        for( int r = 0; r < 4; r++ )
        {
            if( (gQuirks.supportUserRotation & (1 << r)) != 0 )
                gAvailableUserRotations.put(r * 90);
        }

        // The display output, when present, is added first and so takes id 0; the music stream
        // output follows.
        if( gQuirks.displayAudioOut != null )
            gAudioOuts.add(gQuirks.displayAudioOut);
        if( gQuirks.supportStreamMusicAudioOut )
            gAudioOuts.add(new StreamAudioOut(gContext.getContext(), AudioManager.STREAM_MUSIC, "music"));
    }

    /**
     * Returns null for an id outside the output list.
     */
    public static String getAudioSync( final int id ) throws Exception
    {
        String result = null;
        if( id >= 0 && id < gAudioOuts.size() )
        {
            final AudioOut audioOut = gAudioOuts.get(id);
            final String name = audioOut.getName();
            final int volume = audioOut.getVolume();
            final int maxVolume = audioOut.getMaxVolume();
            final boolean mute = audioOut.isMute();
            result = new JSONObject()
                .putOpt("id", id)
                .putOpt("name", name)
                .putOpt("volume", volume)
                .putOpt("maxVolume", maxVolume)
                .putOpt("mute", mute)
                .toString();
        }
        return result;
    }

    /**
     * "volume" accepts "raise", "lower" or an integer from 0 to the output's maximum. "mute"
     * accepts "toggle" or a boolean string. Numeric JSON values are read back as strings, so
     * {"volume":5} is handled as "5". An out-of-range id returns null, and invalid options JSON
     * throws.
     */
    public static String setAudioSync( final int id, final String options ) throws Exception
    {
        String result = null;
        if( id >= 0 && id < gAudioOuts.size() )
        {
            final AudioOut audioOut = gAudioOuts.get(id);
            final JSONObject jsonOptions = new JSONObject(options);
            String volumeString = jsonOptions.optString("volume", null);
            Object volume = null;
            String muteString = jsonOptions.optString("mute", null);
            Object mute = null;
            if( volumeString != null )
            {
                if( volumeString.equals("raise") )
                {
                    audioOut.adjustVolume(AudioManager.ADJUST_RAISE, 0);
                    volume = volumeString;
                }
                else if( volumeString.equals("lower") )
                {
                    audioOut.adjustVolume(AudioManager.ADJUST_LOWER, 0);
                    volume = volumeString;
                }
                else
                {
                    try
                    {
                        final int volumeInt = Integer.parseInt(volumeString);
                        // An out-of-range or unparsable level is ignored, which leaves volume null
                        // and omits it from the result.
                        if( volumeInt >= 0 && volumeInt <= audioOut.getMaxVolume() )
                        {
                            audioOut.setVolume(volumeInt, 0);
                            volume = Integer.valueOf(volumeInt);
                        }
                    }
                    catch( Exception ex )
                    {
                    }
                }
            }
            if( muteString != null )
            {
                if( muteString.equals("toggle") )
                {
                    audioOut.adjustVolume(AudioManager.ADJUST_TOGGLE_MUTE, 0);
                    mute = muteString;
                }
                else
                {
                    try
                    {
                        // parseBoolean never throws; any text other than "true" in any letter case
                        // unmutes, so "yes" unmutes the output.
                        final boolean muteBoolean = Boolean.parseBoolean(muteString);
                        audioOut.adjustVolume(muteBoolean ? AudioManager.ADJUST_MUTE: AudioManager.ADJUST_UNMUTE, 0);
                        mute = Boolean.valueOf(muteBoolean);
                    }
                    catch( Exception ex )
                    {
                    }
                }
            }
            // putOpt skips null values, so the result echoes only the changes actually made. When
            // nothing was applied, the result is "{}".
            result = new JSONObject()
                .putOpt("volume", volume)
                .putOpt("mute", mute)
                .toString();
        }
        return result;
    }

    /*
     * The version introducing callback
     */
    public static void getAudio( final int id, final long funct )
    {
        // The callback receives either an error string or the JSON result, never both. funct is
        // passed through unchanged to JXCoreBridge.
        try
        {
            JXCoreBridge.callbackJsonString(funct, null, getAudioSync(id));
        }
        catch( Exception ex )
        {
            JXCoreBridge.callbackJsonString(funct, ex.toString(), null);
        }
    }

    public static void setAudio( final int id, final String options, final long funct )
    {
        // Errors from setAudioSync, including invalid options JSON, reach the callback as their
        // toString text.
        try
        {
            JXCoreBridge.callbackJsonString(funct, null, setAudioSync(id, options));
        }
        catch( Exception ex )
        {
            JXCoreBridge.callbackJsonString(funct, ex.toString(), null);
        }
    }

    /**
     * Only display 0 is reported; any other id returns null.
     */
    public static String getDisplaySync( final int id ) throws Exception
    {
        String result = null;
        if( id == 0 )
        {
            final JXCoreContext.ActivitySettings settings = gContext.getDisplayActivitySettings(id);
            final SharedPreferences prefs = settings.sharedPreferences;

            final Display display = gDisplayManager.getDisplay(id);
            gPackageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);

            final DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);

            // The low two bits give the rotation step from 0 to 3, which is multiplied by 90 below
            // to give degrees.
            final int actualRotation = display.getRotation() & 3;
            final boolean standby = settings.standby;
            // A missing or negative stored brightness reads as -1 and is reported as "auto".
            final float actualScreenBrightness = prefs.getFloat("screenBrightness", -1f);
            final int screenOrientation = prefs.getInt("screenOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            // The system accelerometer setting is treated as on when it is absent (default 1), but
            // auto-rotation is reported only when Quirks supports it.
            final boolean automaticallyRotatesScreen = gQuirks.supportAutoRotation && Settings.System.getInt(gContentResolver, Settings.System.ACCELEROMETER_ROTATION, 1) != 0;
            final int userRotation = Settings.System.getInt(gContentResolver, Settings.System.USER_ROTATION, 0) & 3;

            final String name = display.getName();
            final int rotation = actualRotation * 90;
            final int densityDpi = metrics.densityDpi;
            final int widthPixels = metrics.widthPixels;
            final int heightPixels = metrics.heightPixels;
            final float xdpi = metrics.xdpi;
            final float ydpi = metrics.ydpi;
            final String power = standby ? "standby": "on";
            Object screenBrightness = null;
            // Brightness is omitted when unsupported, and also when the stored value lies above 1.
            if( gQuirks.supportScreenBrightness == false )
                ;
            else if( actualScreenBrightness < 0f )
                screenBrightness = "auto";
            else if( 0f <= actualScreenBrightness && actualScreenBrightness <= 1f )
                screenBrightness = Float.valueOf(actualScreenBrightness);
            // An orientation constant missing from the table gives null, and the key is omitted.
            final String orientation = gScreenOrientationStrings.get(screenOrientation);
            // Reports "auto" when auto-rotation is on; otherwise the user rotation in degrees when
            // its bit is in the mask, or null. For example, a user rotation of 1 with mask 0b0011
            // reports 90.
            Object resolvedUserRotation = automaticallyRotatesScreen ? "auto": ((1 << userRotation & gQuirks.supportUserRotation) != 0 ? Integer.valueOf(userRotation * 90): null);

            result = new JSONObject()
                .putOpt("id", id)
                .putOpt("name", name)
                .putOpt("rotation", rotation)
                .putOpt("metrics", new JSONObject()
                    .putOpt("densityDpi", densityDpi)
                    .putOpt("widthPixels", widthPixels)
                    .putOpt("heightPixels", heightPixels)
                    .putOpt("xdpi", xdpi)
                    .putOpt("ydpi", ydpi)
                )
                .putOpt("power", power)
                .putOpt("screenBrightness", screenBrightness)
                .putOpt("screenOrientation", orientation)
                .putOpt("userRotation", resolvedUserRotation)
                .putOpt("availableUserRotations", gAvailableUserRotations)
                .toString();
        }
        return result;
    }

    /**
     * Normalizes each option, drops the ones it does not recognise, applies the rest, and echoes
     * the accepted values in normalized form. Any id other than 0 returns null.
     */
    public static String setDisplaySync( final int id, final String options ) throws Exception
    {
        String result = null;
        if( id == 0 )
        {
            final JXCoreContext.ActivitySettings settings = gContext.getDisplayActivitySettings(id);
            final SharedPreferences prefs = settings.sharedPreferences;
            final SharedPreferences.Editor prefsEditor = prefs.edit();

            gPackageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);

            final JSONObject jsonOptions = new JSONObject(options);
            String powerString = jsonOptions.optString("power", null);
            boolean standby = false;
            String screenBrightnessString = jsonOptions.optString("screenBrightness", null);
            float screenBrightnessFloat = -1f;
            Object screenBrightness = null;
            String screenOrientationString = jsonOptions.optString("screenOrientation", null);
            int screenOrientationInt = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            String userRotationString = jsonOptions.optString("userRotation", null);
            boolean automaticallyRotatesScreen = gQuirks.supportAutoRotation;
            int userRotation = 0;
            Object resolvedUserRotation = null;
            // Begin of normalization
            if( powerString != null && powerString.equals("on") == false )
            {
                if( powerString.equals("standby") )
                    standby = true;
                else
                    powerString = null;
            }
            // Brightness is accepted only when supported. "auto" leaves screenBrightnessFloat at
            // -1, which is stored and later read back as "auto". Numbers outside 0 to 1, or text
            // that does not parse, are dropped.
            if( gQuirks.supportScreenBrightness && screenBrightnessString != null )
            {
                if( screenBrightnessString.equals("auto") )
                    screenBrightness = screenBrightnessString;
                else
                {
                    try
                    {
                        screenBrightnessFloat = Float.parseFloat(screenBrightnessString);
                        if( 0f <= screenBrightnessFloat && screenBrightnessFloat <= 1f )
                            screenBrightness = Float.valueOf(screenBrightnessFloat);
                    }
                    catch( Exception ex )
                    {
                    }
                }
            }
            if( screenOrientationString != null )
            {
                // Searches the table backwards by name; i ends below 0 only when no name matched.
                int i = gScreenOrientationStrings.size();
                while( --i >= 0 )
                {
                    if( screenOrientationString.equals(gScreenOrientationStrings.valueAt(i)) )
                    {
                        screenOrientationInt = gScreenOrientationStrings.keyAt(i);
                        break;
                    }
                }
                if( i < 0 )
                    screenOrientationString = null;
            }
            if( userRotationString != null )
            {
                if( userRotationString.equals("auto") )
                {
                    // Accepted "auto" keeps automaticallyRotatesScreen true and userRotation 0, so
                    // the system settings below get USER_ROTATION 0 and ACCELEROMETER_ROTATION 1.
                    if( gQuirks.supportAutoRotation )
                        resolvedUserRotation = userRotationString;
                }
                else
                {
                    try
                    {
                        final int userRotationInt = Integer.parseInt(userRotationString);
                        // Only multiples of 90 are considered, and the step wraps through the low
                        // two bits. 450 becomes step 1 and echoes 90; -90 becomes step 3 and
                        // echoes 270. A step outside the mask leaves resolvedUserRotation null, so
                        // nothing is written.
                        if( userRotationInt % 90 == 0 )
                        {
                            automaticallyRotatesScreen = false;
                            userRotation = (userRotationInt / 90) & 3;
                            if( (1 << userRotation & gQuirks.supportUserRotation) != 0 )
                                resolvedUserRotation = Integer.valueOf(userRotation * 90);
                        }
                    }
                    catch( Exception ex )
                    {
                    }
                }
            }
            // End of normalization
            boolean changed = false;
            if( powerString != null )
            {
                changed = true;
                settings.standby = standby;
            }
            if( screenBrightness != null )
            {
                changed = true;
                prefsEditor.putFloat("screenBrightness", screenBrightnessFloat);
            }
            if( screenOrientationString != null )
            {
                changed = true;
                prefsEditor.putInt("screenOrientation", screenOrientationInt);
            }
            // Rotation is written straight to system settings and is not part of the changed flag.
            if( resolvedUserRotation != null )
            {
                Settings.System.putInt(gContentResolver, Settings.System.USER_ROTATION, userRotation);
                Settings.System.putInt(gContentResolver, Settings.System.ACCELEROMETER_ROTATION, automaticallyRotatesScreen ? 1: 0);
            }
            // The preference edits and the settings refresh happen only when a power, brightness
            // or orientation value was accepted.
            if( changed )
            {
                prefsEditor.apply();
                gContext.applyDisplayActivitySettings(id);
            }
            // Null values are skipped, so the result lists only the accepted options.
            result = new JSONObject()
                .putOpt("power", powerString)
                .putOpt("screenBrightness", screenBrightness)
                .putOpt("screenOrientation", screenOrientationString)
                .putOpt("userRotation", resolvedUserRotation)
                .toString();
        }
        return result;
    }

    /*
     * The version introducing callback
     */
    public static void getDisplay( final int id, final long funct )
    {
        try
        {
            // As with the audio callbacks, exactly one of error and result is non-null.
            JXCoreBridge.callbackJsonString(funct, null, getDisplaySync(id));
        }
        catch( Exception ex )
        {
            JXCoreBridge.callbackJsonString(funct, ex.toString(), null);
        }
    }

    public static void setDisplay( final int id, final String options, final long funct )
    {
        try
        {
            // An exception from setDisplaySync, such as one for invalid options JSON, is reported
            // as its toString text.
            JXCoreBridge.callbackJsonString(funct, null, setDisplaySync(id, options));
        }
        catch( Exception ex )
        {
            JXCoreBridge.callbackJsonString(funct, ex.toString(), null);
        }
    }

}
