package com.norrelio.mockingbird;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import java.security.Permission;

import jni.ShadowJXCoreBridge;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowActivity;
import org.xwalk.core.XWalkView;

/**
 * The host's part in a run: what Android does between the app's components.
 */
final class Host {
    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for work that other threads post to it.
     */
    static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * The device boots, with a fresh engine: BOOT_COMPLETED reaches the receiver, and the service it
     * starts runs until its engine has started.
     */
    static ServiceController<SignAppsService> boot() throws InterruptedException {
        ShadowJXCoreBridge.reset();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        final ServiceController<SignAppsService> service = Robolectric.buildService(SignAppsService.class,
                shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        idleUntil(ShadowJXCoreBridge::isRunning);
        return service;
    }

    /**
     * The launcher opens the window: it hands over to AutoRecoverActivity, which relaunches itself
     * once. Returns that second AutoRecoverActivity, which has started the window for a result.
     */
    static ActivityController<AutoRecoverActivity> autoRecover() {
        final Activity launched = Robolectric.buildActivity(SignAppsActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create().get();
        final Activity level0 = Robolectric.buildActivity(AutoRecoverActivity.class,
                shadowOf(launched).getNextStartedActivity()).setup().get();
        return Robolectric.buildActivity(AutoRecoverActivity.class, shadowOf(level0).getNextStartedActivity()).setup();
    }

    /**
     * The launcher opens the window, through AutoRecoverActivity, and the window is opened as
     * openWindow does.
     */
    static ActivityController<SignAppsActivity> launch(ServiceController<SignAppsService> service) {
        return openWindow(service, lastStartedForResult(autoRecover().get()));
    }

    /**
     * The intent of the activity started for a result last, or null when none was started since
     * the last call. Every activity started, with or without a result, goes on one list here.
     */
    static Intent lastStartedForResult(Activity activity) {
        Intent last = null;
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (started.requestCode >= 0) last = started.intent;
        }
        return last;
    }

    static ActivityController<SignAppsActivity> openWindow(ServiceController<SignAppsService> service) {
        return openWindow(service, new Intent(app(), SignAppsActivity.class));
    }

    /**
     * Opens the window as started for a result by AutoRecoverActivity, connects its bind to the
     * service, and lets the messages between them run.
     */
    static ActivityController<SignAppsActivity> openWindow(ServiceController<SignAppsService> service, Intent intent) {
        connect(service);
        final ActivityController<SignAppsActivity> window = Robolectric.buildActivity(SignAppsActivity.class, intent);
        shadowOf(window.get()).setCallingActivity(new ComponentName(app(), AutoRecoverActivity.class));
        window.setup();
        idle();
        return window;
    }

    /**
     * A bind to SignAppsService from now on reaches this service.
     */
    static void connect(ServiceController<SignAppsService> service) {
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), SignAppsService.class),
                service.get().onBind(new Intent(app(), SignAppsService.class)));
    }

    static XWalkView webView(Activity window) {
        final ViewGroup content = window.findViewById(android.R.id.content);
        return (XWalkView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /**
     * The title of the page that the window's web view shows.
     */
    static String page(Activity window) {
        final String page = webView(window).getPage();
        return page == null ? null : page.replaceAll("(?s).*<title>(.*?)</title>.*", "$1");
    }

    @DoNotInstrument
    static class ExitTrapped extends SecurityException {
        final int status;

        ExitTrapped(int status) {
            this.status = status;
        }
    }

    /**
     * Turns System.exit into ExitTrapped. Left uninstrumented, as the host's own code is.
     */
    @DoNotInstrument
    @SuppressWarnings("removal")
    static class ExitTrap extends SecurityManager {
        @Override
        public void checkExit(int status) {
            throw new ExitTrapped(status);
        }

        @Override
        public void checkPermission(Permission perm) {
        }
    }

    /**
     * Runs the code with System.exit trapped; returns the exit status, or null when it did not
     * exit.
     */
    @SuppressWarnings("removal")
    static Integer trapExit(Runnable code) {
        final SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new ExitTrap());
        try {
            code.run();
            return null;
        } catch (ExitTrapped ex) {
            return ex.status;
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
