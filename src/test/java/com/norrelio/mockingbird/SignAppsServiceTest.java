/*
 * Robolectric tests that drive SignAppsService through Host and check what it leaves behind. They
 * cover the intent a boot broadcast starts, the paths and configuration JSON the
 * ShadowJXCoreBridge engine recorded, and the foreground notification's intents. They also cover
 * when appStorage is copied, and what the stop action and Ctrl+F5 do to an open SignAppsActivity
 * window. Five of the six tests start with Host.boot(), which yields a ServiceController, and two
 * pass that controller to Host.openWindow. The engine shadow keeps its state in static fields, so
 * its getters are read after boot to see what the service passed to initService and startService.
 */
package com.norrelio.mockingbird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.view.KeyEvent;

import java.io.File;

import jni.ShadowJXCoreBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class SignAppsServiceTest {
    @Test
    public void bootCompletedStartsTheServiceWithStartAction() {
        // The broadcast is only queued here; the idle that follows lets the boot receiver run
        // before the started-service queue is read.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        final Intent started = shadowOf(Host.app()).getNextStartedService();
        assertEquals(new ComponentName(Host.app(), SignAppsService.class), started.getComponent());
        assertEquals(SignAppsService.ACTION_START_SERVICE, started.getAction());
    }

    @Test
    public void startPreparesThenInitialisesTheEngineWithItsConfigurationAndStartsIt() throws Exception {
        // After boot, the engine shadow holds the arguments of the last initService call and the
        // running flag set by startService.
        Host.boot();
        assertTrue(ShadowJXCoreBridge.isRunning());
        // The home path passed to initService must equal the configuration's homeDir, checked
        // below.
        assertEquals("/android_asset", ShadowJXCoreBridge.getHomePath());
        assertEquals(Host.app().getFilesDir().getPath(), ShadowJXCoreBridge.getWorkingPath());
        final JSONObject configuration = new JSONObject(ShadowJXCoreBridge.getConfigurationJson());
        final JSONObject build = configuration.getJSONObject("build");
        assertEquals("com.norrelio.mockingbird", build.getString("applicationId"));
        // The version code 171 and name 1.1.171 are pinned literals, so changing the build's
        // version also means changing these two asserts.
        assertEquals(171, build.getInt("versionCode"));
        assertEquals("1.1.171", build.getString("versionName"));
        // The sku and update server are compared with string resources rather than literals, so
        // they follow resource changes.
        assertEquals(Host.app().getString(R.string.sku), build.getString("sku"));
        assertEquals(Host.app().getString(R.string.update_server), configuration.getString("updateServer"));
        assertEquals("/android_asset", configuration.getString("homeDir"));
        assertEquals(Host.app().getFilesDir().getPath(), configuration.getString("filesDir"));
        // Only prepare() knows the external files dir, so its presence shows prepare ran first.
        assertEquals(Host.app().getExternalFilesDir(null).getPath(), configuration.getString("externalFilesDir"));
    }

    @Test
    public void foregroundNotificationOpensTheWindowAndItsActionStopsTheService() throws Exception {
        final ServiceController<SignAppsService> service = Host.boot();
        final Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The foreground notification must be posted under NOTIFY_SERVICE_RUNNING.
        assertEquals(SignAppsService.NOTIFY_SERVICE_RUNNING, shadowOf(service.get()).getLastForegroundNotificationId());
        final ShadowPendingIntent open = shadowOf(notification.contentIntent);
        assertTrue(open.isActivityIntent());
        assertEquals(SignAppsActivity.class.getName(), open.getSavedIntent().getComponent().getClassName());
        // Only actions[0] is checked, so the stop action has to stay first among the
        // notification's actions.
        final ShadowPendingIntent stop = shadowOf(notification.actions[0].actionIntent);
        assertTrue(stop.isServiceIntent());
        assertEquals(SignAppsService.ACTION_STOP_SERVICE, stop.getSavedIntent().getAction());
    }

    @Test
    public void appStorageIsCopiedAgainOnlyAfterAnUpdate() throws Exception {
        // The copy lands under the external files dir, which differs from the files dir the engine
        // works in.
        final File copied = new File(Host.app().getExternalFilesDir(null), "signapps/appStorage/storage.json");
        Host.boot();
        assertTrue(copied.isFile());

        // A second boot with the package unchanged must not recreate the deleted file, which shows
        // the copy is skipped rather than repeated.
        copied.delete();
        Host.boot();
        assertFalse(copied.exists());

        // Raising the package's lastUpdateTime by 1000 ms stands for an app update, after which
        // the next boot must copy again.
        shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo(Host.app().getPackageName())
                .lastUpdateTime += 1000;
        Host.boot();
        assertTrue(copied.isFile());
    }

    @Test
    public void stopClosesEachWindowAndStopsTheService() throws Exception {
        final ServiceController<SignAppsService> service = Host.boot();
        // Below the window, a display whose process dies before the stop.
        final boolean[] died = {false};
        final Message add = Message.obtain(null, SignAppsService.MSG_ADD_DISPLAY, 0, 0);
        // Before the flag is set, each transaction succeeds; afterwards every one throws
        // DeadObjectException, the way a send to a dead process fails.
        add.replyTo = new Messenger(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws DeadObjectException {
                if (died[0]) throw new DeadObjectException();
                return true;
            }
        });
        // The service's binder is wrapped in a Messenger, so MSG_ADD_DISPLAY travels the same path
        // a client process would use.
        new Messenger(service.get().onBind(new Intent(Host.app(), SignAppsService.class))).send(add);
        // Idling lets the service handle the add before the window opens, so the display is
        // registered first.
        Host.idle();
        final ActivityController<SignAppsActivity> window = Host.openWindow(service);
        died[0] = true;
        // onStartCommand is called directly with the stop action, and the dead display must not
        // keep the window from closing or the service from stopping itself.
        service.get().onStartCommand(new Intent(Host.app(), SignAppsService.class)
                .setAction(SignAppsService.ACTION_STOP_SERVICE), 0, 2);
        Host.idle();
        assertTrue(window.get().isFinishing());
        // The window must close with RESULT_OK, not just finish.
        assertEquals(Activity.RESULT_OK, shadowOf(window.get()).getResultCode());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void ctrlF5BlanksTheWindowAndTheServiceStopsTheEngineAndEndsTheProcess() throws Exception {
        final ServiceController<SignAppsService> service = Host.boot();
        final ActivityController<SignAppsActivity> window = Host.openWindow(service);
        assertEquals("signage", Host.page(window.get()));

        // F5 alone and with another modifier besides Ctrl restart nothing.
        window.get().onKeyDown(KeyEvent.KEYCODE_F5, key(0));
        // With Shift held beside Ctrl, the key must be ignored just as it is with no modifier.
        window.get().onKeyDown(KeyEvent.KEYCODE_F5, key(KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON));
        assertEquals("signage", Host.page(window.get()));
        // trapExit runs the idle and gives the exit status the code tried to end the process with,
        // so null means no exit was attempted.
        assertNull(Host.trapExit(Host::idle));

        // Over a dialog, the key reaches the window through its key listener.
        window.get().onKey(null, KeyEvent.KEYCODE_F5, key(KeyEvent.META_CTRL_ON));
        assertEquals("blank", Host.page(window.get()));
        // A status of 0 shows the process is ended normally once the window has gone blank.
        assertEquals(Integer.valueOf(0), Host.trapExit(Host::idle));
        // The engine must already be stopped by the time the exit is caught.
        assertFalse(ShadowJXCoreBridge.isRunning());
    }

    /**
     * Builds an F5 key-down event with zero down and event times, no repeat, and the given meta
     * state.
     */
    private static KeyEvent key(int metaState) {
        return new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5, 0, metaState);
    }
}
