/*
 * Runs a foreground service that prepares files on a worker thread, then starts the JXCore engine
 * and relays commands to display clients over Messenger IPC. A start command calls prepareAsync();
 * prepare() waits for external storage, copies bundled assets when the package has been updated,
 * and posts MSG_PREPARE_DONE or MSG_PREPARE_ERROR to mHandler, whose handleMessage() then starts
 * the engine or stops the service. Bound clients register with MSG_ADD_DISPLAY and
 * MSG_REMOVE_DISPLAY, which keep a stack of messengers per display id; commands without an
 * explicit target go to the top of that stack. JXCoreContext calls from the engine are posted onto
 * the handler thread, and thumbnail replies come back as MSG_CALLBACK, matched to their callbacks
 * by cookie through ReplyHandler.
 */
package com.norrelio.mockingbird;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.view.WindowManager;

import com.norrelio.jxcore.JXCoreBridge;
import com.norrelio.jxcore.JXCoreContext;
import com.norrelio.util.FileUtils;

import java.io.File;
import java.util.LinkedList;

import org.json.JSONObject;

public class SignAppsService extends Service implements Handler.Callback, JXCoreContext {
    private static final String TAG = "SignAppsService";

    private static final boolean DEBUG = BuildConfig.DEBUG;

    static {
        // Loaded once when the class is initialized, before any instance exists; if loading fails
        // the class cannot be used at all.
        System.loadLibrary("signapps_jni");
    }

    public static final String ACTION_START_SERVICE = "com.norrelio.mockingbird.action.START_SERVICE";
    public static final String ACTION_STOP_SERVICE = "com.norrelio.mockingbird.action.STOP_SERVICE";

    /**
     * Posted by the prepare thread to mHandler to report how prepare() ended.
     */
    public static final int MSG_PREPARE_DONE = 1000;
    public static final int MSG_PREPARE_ERROR = 1001;

    /**
     * Sent by bound clients; handleMessage() acts on them only after a start command has set
     * mServiceStarted.
     */
    public static final int MSG_RESTART_SERVICE = 2000;
    public static final int MSG_ADD_DISPLAY = 2001;
    public static final int MSG_REMOVE_DISPLAY = 2002;
    public static final int MSG_CALLBACK = 2003;

    /**
     * Sent to display messengers with the display id in arg1 and a cookie in arg2; only
     * MSG_CAPTURE_THUMBNAIL uses a non-zero cookie.
     */
    public static final int MSG_START_DISPLAY = 3000;
    public static final int MSG_STOP_DISPLAY = 3001;
    public static final int MSG_CAPTURE_THUMBNAIL = 3002;
    public static final int MSG_START_ACTIVITY = 3003;
    public static final int MSG_CLOSE_DISPLAY = 3004;
    public static final int MSG_SET_DISPLAY = 3005;

    public static final int NOTIFY_SERVICE_RUNNING = 4000;

    /**
     * Distinct request codes keep the activity and stop PendingIntents from being matched as the
     * same intent.
     */
    public static final int REQUEST_START_ACTIVITY = 5000;
    public static final int REQUEST_STOP_SERVICE = 5001;

    /**
     * Milliseconds passed to ReplyHandler.add() for a thumbnail reply.
     */
    public static final long CAPTURE_THUMBNAIL_TIMEOUT = 5000;

    /**
     * Milliseconds prepare() sleeps between checks of external storage.
     */
    public static final long EXTERNAL_STORAGE_POLL_INTERVAL = 1000;

    /**
     * Holds the package's last update time, so assets are copied once per install or update.
     */
    private static final String PREFS_SERVICE = "SignaAppService";

    /**
     * Prefix of per-display preference files; display 3 uses "display:3".
     */
    private static final String PREFS_DISPLAY = "display";

    private static final String PREFS_KEY_LAST_UPDATE_TIME = "lastUpdateTime";

    /**
     * Static, so prepare() runs one at a time across service instances in this process; a new
     * instance's prepare waits until an older one has left.
     */
    private static final Object gPrepareLock = new Object();

    private Quirks mQuirks = null;

    private Handler mHandler = null;
    private ReplyHandler mReplyHandler = null;
    private Messenger mMessenger = null;

    private File mHomeDir = null;
    private File mInternalFilesDir = null;
    private File mExternalFilesDir = null;

    private JSONObject mBuildInfo = null;
    private JSONObject mConfiguration = null;

    private boolean mServiceStarted = false;
    private boolean mJXCoreStarted = false;

    /**
     * For each display id, a stack of client messengers; the last element is the active display
     * that untargeted commands reach.
     */
    private SparseArray<LinkedList<Messenger>> mDisplayMessengers = null;

    /**
     * Filled lazily by getDisplayActivitySettings() and guarded by its own monitor, as that method
     * can be called off the handler thread.
     */
    private SparseArray<ActivitySettings> mActivitySettings = null;

    /**
     * Non-null exactly while the engine runs; addDisplay() uses it as the running test and
     * startDisplay() sends it as message data.
     */
    private Bundle mServerInfo = null;

    private LicenseManager mLicenseManager = null;

    /**
     * Set by prepareAsync() and cleared by finishPrepare(); both are synchronized on the service,
     * so at most one prepare thread exists per instance.
     */
    private Thread mPrepareThread = null;

    private void prepare() {
        synchronized (gPrepareLock) {
            if (DEBUG)
                Log.d(TAG, "prepare() started");
            final long prepareStartRealtime = SystemClock.elapsedRealtime();
            // Read once at the start, so the result can still be posted if onDestroy() later sets
            // the field to null.
            final Handler handler = mHandler;
            final PackageManager pm = getPackageManager();
            final String pkgName = getPackageName();
            try {
                while (true) {
                    // getExternalFilesDir() returns null while storage is unavailable, so this
                    // retries each second; an interrupt from finishPrepare() makes sleep throw and
                    // ends prepare() through the catch.
                    mExternalFilesDir = getExternalFilesDir(null);
                    if (mExternalFilesDir == null || !mExternalFilesDir.isDirectory()
                            || !mExternalFilesDir.canWrite()) {
                        Log.w(TAG, "external storage is not ready");
                        Thread.sleep(EXTERNAL_STORAGE_POLL_INTERVAL);
                        continue;
                    }
                    break;
                }
                mConfiguration.put("externalFilesDir", mExternalFilesDir.getPath());
                File assetsDir = mExternalFilesDir;
                PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 0);
                SharedPreferences sp = getSharedPreferences(PREFS_SERVICE, MODE_PRIVATE);
                // A missing key yields -1, which never equals a real update time, so the first run
                // always copies.
                if (pkgInfo.lastUpdateTime != sp.getLong(PREFS_KEY_LAST_UPDATE_TIME, -1)) {
                    AssetManager assets = getAssets();
                    FileUtils.copyAssetsToDir(assets, "signapps/appStorage", new File(assetsDir,
                            "signapps/appStorage"));
                    // Stored only after the copy returns; if copying throws, the next prepare()
                    // copies again.
                    sp.edit().putLong(PREFS_KEY_LAST_UPDATE_TIME, pkgInfo.lastUpdateTime).commit();
                }
                if (handler != null)
                    handler.obtainMessage(MSG_PREPARE_DONE).sendToTarget();
            } catch (Exception ex) {
                if (handler != null)
                    handler.obtainMessage(MSG_PREPARE_ERROR).sendToTarget();
            } finally {
                if (DEBUG)
                    Log.d(TAG, "prepare() ended, millis = "
                            + (SystemClock.elapsedRealtime() - prepareStartRealtime));
            }
        }
    }

    /**
     * Repeated calls while a prepare thread is still recorded do nothing.
     */
    private synchronized void prepareAsync() {
        if (mPrepareThread == null) {
            mPrepareThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    prepare();
                }
            });
            mPrepareThread.start();
        }
    }

    /**
     * Interrupt wakes prepare() from its storage sleep and join waits for it to end; if join
     * itself is interrupted the field stays set and the error is only logged.
     */
    private synchronized void finishPrepare() {
        if (mPrepareThread != null) {
            try {
                mPrepareThread.interrupt();
                mPrepareThread.join();
                mPrepareThread = null;
            } catch (Exception ex) {
                Log.e(TAG, "finishPrepare()", ex);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (DEBUG)
            Log.d(TAG, "onCreate()");
        mQuirks = Quirks.create(this);
        // Created on the thread running onCreate(), so handleMessage() and every runnable posted
        // to it run on that thread.
        mHandler = new Handler(this);
        mReplyHandler = new ReplyHandler(mHandler);
        mMessenger = new Messenger(mHandler);
        mHomeDir = new File("/android_asset");
        mInternalFilesDir = getFilesDir();
        mExternalFilesDir = null;
        mConfiguration = new JSONObject();
        mBuildInfo = new JSONObject();
        mServiceStarted = false;
        mJXCoreStarted = false;
        mDisplayMessengers = new SparseArray<LinkedList<Messenger>>();
        mActivitySettings = new SparseArray<ActivitySettings>();
        mServerInfo = null;
        mLicenseManager = new LicenseManager(this);
        try {
            mBuildInfo.put("applicationId", getPackageName()).put("platform", "android-arm")
                    .put("versionCode", BuildConfig.VERSION_CODE)
                    .put("versionName", BuildConfig.VERSION_NAME)
                    .put("sku", getString(R.string.sku));
            // externalFilesDir starts as JSON null; prepare() replaces it once storage is ready,
            // before the configuration reaches the engine.
            mConfiguration
                    .put("debug", BuildConfig.DEBUG)
                    .put("build", mBuildInfo)
                    .put("updateServer", getString(R.string.update_server))
                    .put("homeDir", mHomeDir.getPath())
                    .put("filesDir", mInternalFilesDir.getPath())
                    .put("externalFilesDir", JSONObject.NULL);
        } catch (Exception ex) {
            Log.e(TAG, "cannot set up configuration", ex);
        }
        PendingIntent contentIntent, stopIntent;
        // Tapping the notification brings the launcher activity forward, reusing an existing
        // instance through CLEAR_TOP.
        contentIntent = PendingIntent.getActivity(
                this,
                REQUEST_START_ACTIVITY,
                new Intent(this, SignAppsActivity.class).setAction(Intent.ACTION_MAIN).addCategory(
                        Intent.CATEGORY_LAUNCHER).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The notification's stop action delivers ACTION_STOP_SERVICE back to onStartCommand().
        stopIntent = PendingIntent.getService(this, REQUEST_STOP_SERVICE,
                new Intent(this, SignAppsService.class).setAction(ACTION_STOP_SERVICE),
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder notificationBuilder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher).setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.tap_to_start)).setContentIntent(contentIntent)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop),
                        stopIntent);
        startForeground(NOTIFY_SERVICE_RUNNING, notificationBuilder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (DEBUG)
            Log.d(TAG, "onDestroy()");
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(NOTIFY_SERVICE_RUNNING);
        // Pending reply callbacks are cancelled first; if the engine was running, stopJXCore()
        // ends the process, so the steps after it only run when the engine never started.
        mReplyHandler.cancelAll();
        stopJXCore();
        finishPrepare();
        mQuirks = null;
        mHandler = null;
        mReplyHandler = null;
        mMessenger = null;
        mInternalFilesDir = null;
        mExternalFilesDir = null;
        mConfiguration = null;
        mBuildInfo = null;
        mServiceStarted = false;
        mJXCoreStarted = false;
        mDisplayMessengers = null;
        mActivitySettings = null;
        mServerInfo = null;
        mLicenseManager = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A null intent, as on a sticky restart by the system, is treated as a start.
        String action = intent == null ? ACTION_START_SERVICE : intent.getAction();
        if (DEBUG)
            Log.d(TAG, "onStartCommand: action = " + action);
        if (action.equals(ACTION_START_SERVICE)) {
            // Repeated start commands do not prepare again.
            if (!mServiceStarted) {
                prepareAsync();
                mServiceStarted = true;
            }
            return START_STICKY;
        } else if (action.equals(ACTION_STOP_SERVICE)) {
            stopService();
            return START_NOT_STICKY;
        } else {
            Log.w(TAG, "action '" + action + "' is not supported");
            // Unknown actions keep the current stickiness: sticky once started, otherwise not.
            return mServiceStarted ? START_STICKY : START_NOT_STICKY;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // After onDestroy() no binder is returned.
        return mMessenger == null ? null : mMessenger.getBinder();
    }

    @Override
    public void onTrimMemory(int level) {
        if (DEBUG) {
            Log.d(TAG, "onTrimMemory: level = " + level);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Until a start command arrives, every message is left unhandled (false), including client
        // replies.
        if (mServiceStarted) {
            switch (msg.what) {
            case MSG_PREPARE_DONE:
                if (DEBUG)
                    Log.d(TAG, "received PREPARE_DONE");
                // The prepare thread is joined before the engine starts, so it no longer touches
                // shared fields.
                finishPrepare();
                startJXCore();
                return true;
            case MSG_PREPARE_ERROR:
                if (DEBUG)
                    Log.d(TAG, "received PREPARE_ERROR");
                finishPrepare();
                stopService();
                return true;
            case MSG_RESTART_SERVICE:
                if (DEBUG)
                    Log.d(TAG, "received RESTART_SERVICE");
                restartJXCore();
                return true;
            case MSG_ADD_DISPLAY:
                if (DEBUG)
                    Log.d(TAG, "received ADD_DISPLAY");
                addDisplay(msg.replyTo, msg.arg1);
                return true;
            case MSG_REMOVE_DISPLAY:
                if (DEBUG)
                    Log.d(TAG, "received REMOVE_DISPLAY");
                removeDisplay(msg.replyTo, msg.arg1);
                return true;
            case MSG_CALLBACK:
                if (DEBUG)
                    Log.d(TAG, "received CALLBACK");
                // arg2 carries the cookie from doCaptureWindowThumbnail(), which selects the
                // waiting callback.
                mReplyHandler.finish(msg.arg2, msg);
                return true;
            default:
                break;
            }
        }
        return false;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public Quirks getQuirks() {
        return mQuirks;
    }

    @Override
    public LicenseManager getLicenseManager() {
        return mLicenseManager;
    }

    @Override
    public void captureWindowThumbnail(final int id, final GetByteArrayCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                doCaptureWindowThumbnail(id, callback);
            }
        });
    }

    @Override
    public void startActivity(final int id, final Intent intent) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                doStartActivity(id, intent);
            }
        });
    }

    /**
     * Non-negative ids get settings created and cached on first request, backed by preferences
     * such as "display:5" for id 5; a negative id returns null unless settings were already
     * stored.
     */
    @Override
    public ActivitySettings getDisplayActivitySettings(int id) {
        synchronized (mActivitySettings) {
            ActivitySettings as = mActivitySettings.get(id);
            if (as == null && id >= 0) {
                as = new ActivitySettings();
                as.sharedPreferences = getSharedPreferences(PREFS_DISPLAY + ':' + id, MODE_PRIVATE);
                mActivitySettings.put(id, as);
            }
            return as;
        }
    }

    @Override
    public void applyDisplayActivitySettings(final int id) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null messenger makes setDisplay() target the top display of this id.
                setDisplay(null, id);
            }
        });
    }

    private void doCaptureWindowThumbnail(final int id, final GetByteArrayCallback callback) {
        // The display echoes the cookie in arg2 of MSG_CALLBACK; a reply with no data bundle
        // reaches the callback as a NullPointerException, otherwise the bytes under "result" are
        // passed on.
        final int cookie = mReplyHandler.add(new ReplyHandler.Callback() {
            @Override
            public void onFinish(Message msg) {
                Bundle d = msg.getData();
                if (d == null) {
                    callback.onFinishGetByteArray(new NullPointerException(), null);
                } else {
                    callback.onFinishGetByteArray(null, d.getByteArray("result"));
                }
            }

            @Override
            public void onCancel(Throwable cause) {
                callback.onFinishGetByteArray(cause, null);
            }
        }, CAPTURE_THUMBNAIL_TIMEOUT);
        // When no display exists for the id or delivery fails, cancelling hands the callback an
        // error instead of leaving it waiting for a reply.
        if (!send(null, MSG_CAPTURE_THUMBNAIL, id, cookie, null)) {
            mReplyHandler.cancel(cookie, new Exception("no such window"));
        }
    }

    private void doStartActivity(int id, Intent intent) {
        try {
            if (id < 0) {
                // A negative id starts the activity from the service itself, which needs NEW_TASK
                // because a service is not an activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Bundle bundle = new Bundle();
                bundle.putParcelable("intent", intent);
                // Otherwise the intent is forwarded to the top display of the id; a failed send is
                // only logged.
                if (!send(null, MSG_START_ACTIVITY, id, 0, bundle)) {
                    throw new Exception("no such window");
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "doStartActivity: id = " + id + ", intent = " + intent, ex);
        }
    }

    private void startJXCore() {
        if (!mJXCoreStarted) {
            // The configuration now includes externalFilesDir, since this runs only after
            // MSG_PREPARE_DONE.
            JXCoreBridge.initialize(this, mHomeDir, mInternalFilesDir, mConfiguration);
            JXCoreBridge.startService();
            mJXCoreStarted = true;
            // Set before startDisplays(), as each MSG_START_DISPLAY carries this bundle as data.
            mServerInfo = new Bundle();
            startDisplays();
        }
    }

    private void stopJXCore() {
        if (mJXCoreStarted) {
            // Displays are told to stop before the engine stops.
            stopDisplays();
            JXCoreBridge.stopService();
            mJXCoreStarted = false;
            mServerInfo = null;
            // Force the process to exit.
            System.exit(0);
        }
    }

    private void restartJXCore() {
        if (mJXCoreStarted) {
            stopJXCore();
            startJXCore();
        }
    }

    /**
     * Reached from the stop action and from a prepare error.
     */
    private void stopService() {
        // Try to close displays by sending them "close" messages.
        closeDisplays();
        // Leave the foreground state.
        stopForeground(false);
        // Finally, stop the service.
        stopSelf();
    }

    /**
     * Moves a display to the top of its id's stack: the old top is stopped, settings are pushed
     * with standby cleared, then the new top is started while the engine runs. Example: stack [A,
     * B], add A stops B, gives [B, A], and sends A SET then START.
     */
    private void addDisplay(Messenger display, int id) {
        LinkedList<Messenger> l = mDisplayMessengers.get(id);
        if (l == null) {
            l = new LinkedList<Messenger>();
            mDisplayMessengers.put(id, l);
        }
        Messenger topDisplay = l.peekLast();
        // display comes from msg.replyTo and must be non-null here; re-adding the current top does
        // nothing.
        if (display.equals(topDisplay)) {
            return;
        }
        if (topDisplay != null) {
            stopDisplay(topDisplay, id);
        }
        // Removing first keeps each messenger in the stack at most once.
        l.remove(display);
        l.addLast(display);
        ActivitySettings as = getDisplayActivitySettings(id);
        if (as != null) {
            as.standby = false;
            setDisplay(display, id);
        }
        // The new top is started, whether or not it was in the stack, but only while the engine
        // runs. If the start fails, the entry is dropped again (send() has already dropped it when
        // the display is dead).
        if (mServerInfo != null) {
            if (!startDisplay(display, id)) {
                l.remove(display);
            }
        }
    }

    private void removeDisplay(Messenger display, int id) {
        // Only the entry is removed; if it was the top, the one below is not restarted.
        LinkedList<Messenger> l = mDisplayMessengers.get(id);
        if (l != null) {
            l.remove(display);
        }
    }

    /**
     * Every messenger in each stack is started, not only the top one.
     */
    private void startDisplays() {
        for (int i = 0; i < mDisplayMessengers.size(); ++i) {
            int id = mDisplayMessengers.keyAt(i);
            LinkedList<Messenger> l = mDisplayMessengers.valueAt(i);
            // Over a copy, as send() drops a dead messenger from l.
            for (Messenger m : new LinkedList<Messenger>(l)) {
                startDisplay(m, id);
            }
        }
    }

    private void stopDisplays() {
        for (int i = 0; i < mDisplayMessengers.size(); ++i) {
            int id = mDisplayMessengers.keyAt(i);
            LinkedList<Messenger> l = mDisplayMessengers.valueAt(i);
            // Over a copy, as send() drops a dead messenger from l.
            for (Messenger m : new LinkedList<Messenger>(l)) {
                stopDisplay(m, id);
            }
        }
    }

    private void closeDisplays() {
        for (int i = 0; i < mDisplayMessengers.size(); ++i) {
            int id = mDisplayMessengers.keyAt(i);
            LinkedList<Messenger> l = mDisplayMessengers.valueAt(i);
            // Over a copy, as send() drops a dead messenger from l.
            for (Messenger m : new LinkedList<Messenger>(l)) {
                closeDisplay(m, id);
            }
        }
    }

    private boolean send(Messenger display, int what, int id, int cookie, Bundle data) {
        // A null display means the top of the id's stack; false is returned when the id has no
        // displays.
        if (display == null) {
            LinkedList<Messenger> l = mDisplayMessengers.get(id);
            if (l == null) {
                Log.e(TAG, "display not found");
                return false;
            }
            display = l.peekLast();
            if (display == null) {
                Log.e(TAG, "display not found");
                return false;
            }
        }
        try {
            // arg1 carries the display id and arg2 the cookie.
            Message msg = Message.obtain(null, what, id, cookie);
            msg.setData(data);
            display.send(msg);
            return true;
        } catch (RemoteException ex) {
            Log.e(TAG, "display #" + id + ": connection lost");
            try {
                mDisplayMessengers.get(id).remove(display);
            } catch (Exception ex1) {
            }
        }
        return false;
    }

    private boolean startDisplay(Messenger display, int id) {
        // mServerInfo is null when the engine is not running, so the message then has no data.
        return send(display, MSG_START_DISPLAY, id, 0, mServerInfo);
    }

    private boolean stopDisplay(Messenger display, int id) {
        return send(display, MSG_STOP_DISPLAY, id, 0, null);
    }

    private boolean closeDisplay(Messenger display, int id) {
        return send(display, MSG_CLOSE_DISPLAY, id, 0, null);
    }

    private boolean setDisplay(Messenger display, int id) {
        // For a negative id without stored settings, an empty bundle is sent.
        ActivitySettings as = getDisplayActivitySettings(id);
        Bundle bundle = new Bundle();
        if (as != null) {
            SharedPreferences sp = as.sharedPreferences;
            bundle.putBoolean("standby", as.standby);
            // The system brightness and no fixed orientation are sent when no value has been
            // stored for this display.
            bundle.putFloat("screenBrightness", sp.getFloat("screenBrightness", WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE));
            bundle.putInt("screenOrientation", sp.getInt("screenOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        }
        return send(display, MSG_SET_DISPLAY, id, 0, bundle);
    }
}
