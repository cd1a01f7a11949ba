package com.norrelio.mockingbird;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import jni.ShadowJXCoreBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as a device does, with Robolectric as the host, and prints the app's log.
 * Run with: mvn -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        final Application app = RuntimeEnvironment.getApplication();

        // The device boots: the receiver starts the service, and its engine starts once prepared.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        final Intent serviceIntent = shadowOf(app).getNextStartedService();
        final ServiceController<SignAppsService> service =
                Robolectric.buildService(SignAppsService.class, serviceIntent).create().startCommand(0, 1);
        for (int i = 0; i < 500 && !ShadowJXCoreBridge.isRunning(); i++) {
            Thread.sleep(10);
            idle();
        }

        // The launcher opens the window, which hands over to AutoRecoverActivity.
        final Activity launched = Robolectric.buildActivity(SignAppsActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create().get();
        Intent next = shadowOf(launched).getNextStartedActivity();
        final Activity level0 = Robolectric.buildActivity(AutoRecoverActivity.class, next).setup().get();
        next = shadowOf(level0).getNextStartedActivity();
        final Activity level1 = Robolectric.buildActivity(AutoRecoverActivity.class, next).setup().get();
        next = shadowOf(level1).getNextStartedActivityForResult().intent;

        // The host's part: the window's bind reaches the running service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SignAppsService.class), service.get().onBind(serviceIntent));
        final org.robolectric.android.controller.ActivityController<SignAppsActivity> window =
                Robolectric.buildActivity(SignAppsActivity.class, next);
        shadowOf(window.get()).setCallingActivity(new ComponentName(app, AutoRecoverActivity.class));
        window.setup();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
