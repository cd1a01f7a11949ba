/*
 * Acts as a trampoline that starts the activity carried in Intent.EXTRA_INTENT and launches it
 * again whenever it comes back without RESULT_OK. On its first resume it relaunches itself once
 * with an incremented level extra and FLAG_ACTIVITY_FORWARD_RESULT; only the instance at
 * MAX_RECURSIVE_LEVEL starts the target for a result. Each later resume, such as after the target
 * exits, schedules run() again after a delay, and onResume counts these spawns so it can give up
 * when they come too fast. The window flags keep it shown over the lock screen with the screen on.
 */
package com.norrelio.mockingbird;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.norrelio.util.WindowUtils;

public class AutoRecoverActivity extends Activity implements Runnable
{
    private final static String TAG = "AutoRecoverActivity";
    private final static boolean DEBUG = BuildConfig.DEBUG;

    private static final int REQUEST_START_ACTIVITY = 1000;
    private static final String EXTRA_RECURSIVE_LEVEL = "com.norrelio.mockingbird.extra.RECURSIVE_LEVEL";
    /**
     * With a value of 1, the instance started at level 0 relaunches itself once at level 1, and
     * the level-1 instance is the one that starts the target.
     */
    private static final int MAX_RECURSIVE_LEVEL = 1;

    private static final long THROTTLE_SPAWN_DELAY = 3000L;
    /**
     * The spawn count resets when a resume comes at least 60 s after the previous resume, and a
     * resume while the count is above 10 gives up.
     */
    private static final long THROTTLE_RESET_SPAWN_COUNT_INTERVAL = 60000L;
    private static final int THROTTLE_MAX_SPAWN_COUNT = 10;

    private Quirks mQuirks = null;
    private boolean mFirstTime = true;
    private int mSpawnCount = 0;
    private long mLastSpawnMillis = 0;
    private int mRecoveryCount = 0;

    private boolean mPaused = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        WindowUtils.hideNavigation(window);

        // In debug builds, a red full-screen layout makes the otherwise empty activity visible.
        if(DEBUG)
        {
            ViewGroup layout = new FrameLayout(this);
            layout.setBackgroundColor(Color.RED);
            setContentView(layout);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // run() checks this flag, so a delayed run that fires after onPause does nothing.
        mPaused = false;
        Log.d(TAG, "onResume");

        long now = System.currentTimeMillis();
        // Example with resumes 3 s apart: the first eleven resumes raise the count from 0 to 11,
        // so the twelfth sees 11 > 10 and cancels.
        if(now >= mLastSpawnMillis + THROTTLE_RESET_SPAWN_COUNT_INTERVAL) mSpawnCount = 0;
        if(mSpawnCount > THROTTLE_MAX_SPAWN_COUNT)
        {
            Log.e(TAG, "spawning too fast");
            setResult(Activity.RESULT_CANCELED, null);
            finish();
            return;
        }

        // The first resume launches straight away. A later resume means the launched activity came
        // back, so the relaunch is delayed and counted as a recovery.
        if(mFirstTime)
        {
            run();
        }
        else
        {
            Window window = getWindow();
            // Posting to the decor view runs this activity's run() on the UI thread after the
            // delay.
            window.getDecorView().postDelayed(this, THROTTLE_SPAWN_DELAY);
            mRecoveryCount++;
        }

        mFirstTime = false;
        mSpawnCount++;
        mLastSpawnMillis = now;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mPaused = true;
        Log.d(TAG, "onPause");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * A RESULT_OK from the target finishes this activity and forwards that result with its intent.
     * Any other result leaves the activity open, so its next onResume relaunches the target. An
     * unknown request code sets RESULT_CANCELED. In every case Quirks is created on first use and
     * recover() is called on it, with errors ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
    {
        Log.d(TAG, "onActivityResult");
        boolean failed = false;

        switch(requestCode)
        {
        case REQUEST_START_ACTIVITY:
            setResult(Activity.RESULT_OK, resultIntent);
            if(resultCode == Activity.RESULT_OK) finish();
            break;

        default:
            failed = true;
            break;
        }

        if(failed) setResult(Activity.RESULT_CANCELED, null);

        try
        {
            if(mQuirks == null) mQuirks = Quirks.create(this);
            if(mQuirks != null) mQuirks.recover();
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * Saves the throttle state so that a recreated instance keeps its first-launch flag, spawn
     * count and recovery count.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putBoolean("firstTime", mFirstTime);
        outState.putInt("spawnCount", mSpawnCount);
        outState.putLong("lastSpawnMillis", mLastSpawnMillis);
        outState.putInt("recoveryCount", mRecoveryCount);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        mFirstTime = savedInstanceState.getBoolean("firstTime", true);
        mSpawnCount = savedInstanceState.getInt("spawnCount", 0);
        // If the key is missing, defaulting to now postpones any count reset until 60 s have
        // passed.
        mLastSpawnMillis = savedInstanceState.getLong("lastSpawnMillis", System.currentTimeMillis());
        mRecoveryCount = savedInstanceState.getInt("recoveryCount", mRecoveryCount);
    }

    @Override
    public void run()
    {
        if(mPaused)
        {
            //如果在onPause之后呼叫run，则不可启动activity。
            Log.e(TAG, "cancel run because activity is paused");
            return;
        }

        try
        {
            Intent intent = getIntent();
            // The level is 0 for the instance started by the outside caller.
            int recursiveLevel = intent.getIntExtra(EXTRA_RECURSIVE_LEVEL, 0);
            Intent extraIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);

            //先以下一层重新开启本activity，到达最大层数后才启动目标activity。
            if(recursiveLevel < MAX_RECURSIVE_LEVEL)
            {
                Intent nextIntent = new Intent(this, getClass());
                nextIntent.putExtra(EXTRA_RECURSIVE_LEVEL, recursiveLevel + 1);
                nextIntent.putExtra(Intent.EXTRA_INTENT, extraIntent);
                // Because of FORWARD_RESULT, the new instance's result goes to whoever started
                // this one, so the level-1 instance answers the original caller after this level
                // finishes.
                nextIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(nextIntent);
                finish();
                return;
            }
            else if(extraIntent != null)
            {
                // Returning keeps this activity alive to receive onActivityResult. The log line
                // only fires for relaunches.
                startActivityForResult(extraIntent, REQUEST_START_ACTIVITY);
                if(mRecoveryCount > 0) Log.w(TAG, "recovery #" + mRecoveryCount + ": " + extraIntent.getComponent());
                return;
            }
            else
            {
                Log.e(TAG, "missing extra intent");
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG, "cannot start activity", ex);
        }

        // Reached when the extra intent is missing or starting it failed, so the caller gets
        // RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED, null);
        finish();
    }
}
