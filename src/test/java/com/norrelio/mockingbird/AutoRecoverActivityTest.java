/*
 * Drives AutoRecoverActivity on Robolectric through the Host helpers, with the main looper's clock
 * standing in for time. The first test follows a launcher start of SignAppsActivity as it hands
 * over to AutoRecoverActivity, which relaunches itself once and then starts the window for a
 * result. The other two tests feed results back through returnResult to check the 3-second restart
 * delay, the end on RESULT_OK and the limit on restarts within a minute.
 */
package com.norrelio.mockingbird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AutoRecoverActivityTest {
    @Test
    public void theLauncherWindowHandsOverAndAutoRecoverRelaunchesItselfOnceBeforeStartingIt() {
        // The launcher activity is only created, not resumed, so it has to finish in onCreate for
        // the first check to pass.
        final Activity launched = Robolectric.buildActivity(SignAppsActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create().get();
        assertTrue(launched.isFinishing());
        final Intent handOver = shadowOf(launched).getNextStartedActivity();
        assertEquals(AutoRecoverActivity.class.getName(), handOver.getComponent().getClassName());
        assertEquals(SignAppsActivity.class.getName(),
                handOver.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getComponent().getClassName());
        // FLAG_ACTIVITY_FORWARD_RESULT passes the result of the started activity back to whoever
        // started this one, so the window's result reaches the outer caller.
        assertTrue((handOver.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);

        final Activity level0 = Robolectric.buildActivity(AutoRecoverActivity.class, handOver).setup().get();
        assertTrue(level0.isFinishing());
        final Intent relaunch = shadowOf(level0).getNextStartedActivity();
        assertEquals(AutoRecoverActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);

        final Activity level1 = Robolectric.buildActivity(AutoRecoverActivity.class, relaunch).setup().get();
        // The second level stays open because it waits for the window's result.
        assertFalse(level1.isFinishing());
        // lastStartedForResult skips activities started without a result (requestCode below 0), so
        // this proves the window was started for one.
        assertEquals(SignAppsActivity.class.getName(), Host.lastStartedForResult(level1).getComponent().getClassName());
    }

    @Test
    public void aResultOtherThanOkRestartsTheWindowAfter3SecondsAndOkEndsIt() {
        final ActivityController<AutoRecoverActivity> recover = Host.autoRecover();
        assertEquals(SignAppsActivity.class.getName(), Host.lastStartedForResult(recover.get()).getComponent().getClassName());
        returnResult(recover, Activity.RESULT_CANCELED);
        // 2900 ms is just short of the 3-second delay, so nothing has started yet; the next 100 ms
        // bring the clock to exactly 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(Host.lastStartedForResult(recover.get()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(SignAppsActivity.class.getName(), Host.lastStartedForResult(recover.get()).getComponent().getClassName());

        returnResult(recover, Activity.RESULT_OK);
        assertTrue(recover.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recover.get()).getResultCode());
    }

    @Test
    public void tooManyRestartsWithinAMinuteGiveUp() {
        final ActivityController<AutoRecoverActivity> recover = Host.autoRecover();
        // Ten failures, each followed by its 3-second restart, take 30 s of looper time, well
        // within a minute, and the activity stays open through all of them.
        for (int restart = 0; restart < 10; restart++) {
            returnResult(recover, Activity.RESULT_CANCELED);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertFalse(recover.get().isFinishing());
        }
        // The eleventh failure inside that minute gives up without waiting for a restart.
        returnResult(recover, Activity.RESULT_CANCELED);
        assertTrue(recover.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(recover.get()).getResultCode());
    }

    /**
     * The window that AutoRecoverActivity started ends with this result, and it resumes.
     */
    private static void returnResult(ActivityController<AutoRecoverActivity> recover, int resultCode) {
        // The platform delivers onActivityResult while the activity is paused, just before
        // onResume, so the pause and resume repeat that order.
        recover.pause();
        shadowOf(recover.get()).receiveResult(new Intent(Host.app(), SignAppsActivity.class), resultCode, null);
        recover.resume();
    }
}
