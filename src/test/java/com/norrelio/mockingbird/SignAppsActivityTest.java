/*
 * Runs SignAppsActivity, the signage window, against a booted service and checks the rules it
 * keeps. These cover which window shows the UI and which shows the blank page, and how the window
 * rebinds after the service is lost. They also cover how it closes and with what result, which
 * requests its web view serves or redirects, and how display settings from the engine change the
 * window, system settings and screen power. The tests drive lifecycle steps, messages and web view
 * client callbacks directly, in the order Android would, and read the page title through
 * Host.page.
 */
package com.norrelio.mockingbird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import com.norrelio.jxcore.extension.JXHardware;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.xwalk.core.XWalkJavascriptResult;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;

@RunWith(RobolectricTestRunner.class)
public class SignAppsActivityTest {
    @Test
    public void windowsOnADisplayFollowTheServiceAndItsConnection() throws Exception {
        final ServiceController<SignAppsService> service = Host.boot();
        // Host.launch opens the window through AutoRecoverActivity, as the launcher would.
        final ActivityController<SignAppsActivity> first = Host.launch(service);
        assertEquals("signage", Host.page(first.get()));

        // A second window on the same display stops the first, which shows the blank page.
        final ActivityController<SignAppsActivity> second = Host.openWindow(service);
        assertEquals("signage", Host.page(second.get()));
        assertEquals("blank", Host.page(first.get()));

        // The service is lost: blank at once, and 3 s later the window binds to the new one.
        final ServiceController<SignAppsService> restarted = Host.boot();
        Host.connect(restarted);
        // The disconnect is delivered by hand, as the platform would deliver it when the service
        // dies.
        second.get().onServiceDisconnected(new ComponentName(Host.app(), SignAppsService.class));
        assertEquals("blank", Host.page(second.get()));
        // The page is blank during the 3 s delay before the rebind, and shows the UI again only
        // after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("signage", Host.page(second.get()));
    }

    @Test
    public void theWindowBelowShowsTheUiAgainWhenTheTopWindowCloses() throws Exception {
        final ServiceController<SignAppsService> service = Host.boot();
        final ActivityController<SignAppsActivity> below = Host.openWindow(service);
        // The lower window is paused and stopped before the new one opens, as when a new window
        // covers it.
        below.pause().stop();
        final ActivityController<SignAppsActivity> top = Host.openWindow(service);
        assertEquals("blank", Host.page(below.get()));

        // A long back press finishes the top window; the lifecycle calls that follow keep
        // Android's order when a window finishes. That order is: top paused, the one below
        // restarted and resumed, then top stopped and destroyed.
        top.get().onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.pause();
        below.restart().start().resume();
        top.stop().destroy();
        Host.idle();
        assertEquals("signage", Host.page(below.get()));
    }

    @Test
    public void aLongBackPressClosesWithOkAndACriticalTrimWithCanceledAndEndsTheProcess() throws Exception {
        final ActivityController<SignAppsActivity> closed = Host.openWindow(Host.boot());
        // A short back press is ignored; only a long press closes the window.
        closed.get().onBackPressed();
        assertFalse(closed.get().isFinishing());
        closed.get().onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(closed.get().isFinishing());
        // RESULT_OK is the result that ends AutoRecoverActivity's restarts, as
        // AutoRecoverActivityTest shows.
        assertEquals(Activity.RESULT_OK, shadowOf(closed.get()).getResultCode());
        // Closed without leaving first, the window still lets the device sleep once it is gone.
        closed.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        final ActivityController<SignAppsActivity> trimmed = Host.openWindow(Host.boot());
        trimmed.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        // Only TRIM_MEMORY_RUNNING_CRITICAL closes the window; RUNNING_LOW leaves it open.
        assertFalse(trimmed.get().isFinishing());
        trimmed.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertTrue(trimmed.get().isFinishing());
        // RESULT_CANCELED is a result other than OK, so AutoRecoverActivity would restart the
        // window.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(trimmed.get()).getResultCode());
        // Destroying the trimmed window calls System.exit(0); trapExit turns that call into the
        // returned status 0.
        assertEquals(Integer.valueOf(0), Host.trapExit(() -> trimmed.pause().stop().destroy()));
    }

    @Test
    public void requestsAreServedByTheRulesOfTheDisplayState() throws Exception {
        final ActivityController<SignAppsActivity> window = Host.openWindow(Host.boot());
        // After MSG_STOP_DISPLAY the window behaves as it does before any display has started.
        window.get().handleMessage(Message.obtain(null, SignAppsService.MSG_STOP_DISPLAY));
        final XWalkView view = Host.webView(window.get());

        // Before START_DISPLAY only the entry page exists, and it is the blank page.
        assertTrue(body(request(view, "GET", "file:///index.html")).contains("<title>blank</title>"));
        // In that state any path other than the entry page is 404.
        assertEquals(404, request(view, "GET", "file:///app.js").getStatusCode());

        window.get().handleMessage(Message.obtain(null, SignAppsService.MSG_START_DISPLAY));
        assertEquals("signage", Host.page(window.get()));
        final XWalkWebResourceResponse page = request(view, "GET", "file:///index.html");
        assertEquals(200, page.getStatusCode());
        assertTrue(body(page).contains("<title>signage</title>"));
        // A path using .. is refused with 404 even when it would resolve to the entry page.
        assertEquals(404, request(view, "GET", "file:///a/../index.html").getStatusCode());
        // Only GET is served; POST gets 405 Method Not Allowed.
        assertEquals(405, request(view, "POST", "file:///index.html").getStatusCode());
        // Paths other than the entry page are redirected into the signapps/ui assets, keeping the
        // query and fragment: /js/app.js?v=2#top maps to the asset URL with ?v=2#top.
        final XWalkWebResourceResponse redirect = request(view, "GET", "file:///js/app.js?v=2#top");
        assertEquals(302, redirect.getStatusCode());
        assertEquals("file:/android_asset/signapps/ui/js/app.js?v=2#top", redirect.getResponseHeaders().get("Location"));
        // The redirect target and other schemes are left to the web view.
        assertNull(request(view, "GET", "file:///android_asset/signapps/ui/js/app.js"));
        assertNull(request(view, "GET", "http://localhost/index.html"));
    }

    @Test
    public void beforeUnloadIsCancelledOnceLoadedAndSslErrorsAreRefused() throws Exception {
        final XWalkView view = Host.webView(Host.openWindow(Host.boot()).get());
        final XWalkUIClient ui = view.getUIClient();
        final List<String> answers = new ArrayList<>();
        final XWalkJavascriptResult result = new XWalkJavascriptResult() {
            public void confirm() {
                answers.add("confirm");
            }

            public void cancel() {
                answers.add("cancel");
            }
        };
        // The beforeunload dialog is answered before and after a page load starts, and the answers
        // are read once the looper has run.
        assertTrue(ui.onJavascriptModalDialog(view, XWalkUIClient.JavascriptMessageType.JAVASCRIPT_BEFOREUNLOAD,
                view.getUrl(), "", "", result));
        ui.onPageLoadStarted(view, view.getUrl());
        assertTrue(ui.onJavascriptModalDialog(view, XWalkUIClient.JavascriptMessageType.JAVASCRIPT_BEFOREUNLOAD,
                view.getUrl(), "", "", result));
        Host.idle();
        // The first dialog is cancelled, keeping the loaded page; the one after a load has started
        // is confirmed.
        assertEquals(List.of("cancel", "confirm"), answers);

        final List<Boolean> ssl = new ArrayList<>();
        view.getResourceClient().onReceivedSslError(view, ssl::add, null);
        // An SSL error is answered with false, refusing the load.
        assertEquals(List.of(false), ssl);
    }

    @Test
    public void displaySettingsFromTheEngineReachTheWindow() throws Exception {
        // The screen-off timeout is set before the window opens so the test can see it restored
        // when power goes back on.
        Settings.System.putInt(Host.app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        final ActivityController<SignAppsActivity> window = Host.openWindow(Host.boot());
        final View view = Host.webView(window.get());

        // All four settings are accepted together, and the answer holds each applied value with
        // numbers parsed.
        final JSONObject applied = new JSONObject(JXHardware.setDisplaySync(0,
                "{power:'standby',screenBrightness:'0.5',screenOrientation:'landscape',userRotation:'90'}"));
        assertEquals("{\"power\":\"standby\",\"screenBrightness\":0.5,\"screenOrientation\":\"landscape\",\"userRotation\":90}",
                applied.toString());
        Host.idle();
        // In standby the web view is hidden and the system screen-off timeout is 0.
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertEquals(0.5f, window.get().getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, window.get().getRequestedOrientation());
        assertEquals(0, systemInt(Settings.System.SCREEN_OFF_TIMEOUT));
        // USER_ROTATION holds quarter turns, so 90 degrees is stored as 1, and a fixed rotation
        // turns ACCELEROMETER_ROTATION off.
        assertEquals(1, systemInt(Settings.System.USER_ROTATION));
        assertEquals(0, systemInt(Settings.System.ACCELEROMETER_ROTATION));
        final JSONObject display = new JSONObject(JXHardware.getDisplaySync(0));
        assertEquals("standby", display.getString("power"));
        assertEquals(0.5, display.getDouble("screenBrightness"), 0);
        assertEquals("landscape", display.getString("screenOrientation"));
        assertEquals(90, display.getInt("userRotation"));

        // Unknown values are ignored, and only display 0 exists.
        assertEquals("{}", JXHardware.setDisplaySync(0,
                "{power:'sleep',screenBrightness:'2',screenOrientation:'sideways',userRotation:'45'}"));
        assertNull(JXHardware.getDisplaySync(1));

        // An interaction shows the window for 10 s.
        window.get().onUserInteraction();
        assertEquals(View.VISIBLE, view.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.INVISIBLE, view.getVisibility());

        // Power on shows the web view and puts back the 60000 ms timeout saved before standby.
        JXHardware.setDisplaySync(0, "{power:'on'}");
        Host.idle();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(60000, systemInt(Settings.System.SCREEN_OFF_TIMEOUT));
    }

    @Test
    public void standbyEndingWhileThePausedWindowWasNotLeftTurnsTheScreenOn() throws Exception {
        final ActivityController<SignAppsActivity> window = Host.openWindow(Host.boot());
        JXHardware.setDisplaySync(0, "{power:'standby'}");
        Host.idle();
        // The window is paused without userLeaving first, so it has not been left.
        window.pause();
        JXHardware.setDisplaySync(0, "{power:'on'}");
        Host.idle();
        // Power on then starts ScreenOnActivity, which turns the screen on over the keyguard and
        // finishes during create.
        final Intent screenOn = shadowOf(window.get()).getNextStartedActivity();
        assertEquals(ScreenOnActivity.class.getName(), screenOn.getComponent().getClassName());
        assertTrue(org.robolectric.Robolectric.buildActivity(ScreenOnActivity.class, screenOn).create().get().isFinishing());

        // Once the user has left the window, it stays off.
        window.resume();
        JXHardware.setDisplaySync(0, "{power:'standby'}");
        Host.idle();
        // With userLeaving before the pause, ending standby starts no activity.
        window.userLeaving().pause();
        JXHardware.setDisplaySync(0, "{power:'on'}");
        Host.idle();
        assertNull(shadowOf(window.get()).getNextStartedActivity());
    }

    /**
     * Calls the resource client's interceptor directly; a null return means the web view would
     * load the URL itself.
     */
    private static XWalkWebResourceResponse request(XWalkView view, String method, String url) {
        return view.getResourceClient().shouldInterceptLoadRequest(view, new XWalkWebResourceRequest(Uri.parse(url), method));
    }

    private static String body(XWalkWebResourceResponse response) throws Exception {
        // The served pages are read as UTF-8 text.
        return new String(response.getData().readAllBytes(), "UTF-8");
    }

    private static int systemInt(String name) {
        // -1 stands for a setting that was never written.
        return Settings.System.getInt(Host.app().getContentResolver(), name, -1);
    }
}
