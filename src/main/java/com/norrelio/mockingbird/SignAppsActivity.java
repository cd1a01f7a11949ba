/*
 * Hosts a full-screen XWalk web view that shows a bundled web UI for SignAppsService, and
 * exchanges Messenger messages with that service on the main thread. Once bound, the activity
 * registers its display with the service. The service can then start or stop the display, set
 * standby, brightness and orientation, request thumbnails or launch intents, and each request ends
 * in a reload, a window change or a reply message. Every page request passes through an
 * interceptor that maps file URLs onto a blank asset, the asset UI tree or, in debug builds, an
 * external overlay. Screen blanking, the screen-off timeout and the wake lock follow the lifecycle
 * and user interaction, and pages can save downloads to a chosen storage volume on a worker
 * thread.
 */
package com.norrelio.mockingbird;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.norrelio.util.FileUtils;
import com.norrelio.util.Id;
import com.norrelio.util.PortableStorageManager;
import com.norrelio.util.PortableStorageVolume;
import com.norrelio.util.WindowUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.xwalk.core.XWalkCookieManager;
import org.xwalk.core.XWalkDownloadListener;
import org.xwalk.core.XWalkGetBitmapCallback;
import org.xwalk.core.XWalkJavascriptResult;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkSettings;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;

/**
 * The activity is its own service connection, handler for service messages, key listener for its
 * dialogs and layout listener for the root frame, so all these callbacks share the fields below on
 * the main thread.
 */
@SuppressWarnings("deprecation")
public class SignAppsActivity extends Activity
	implements ServiceConnection, Handler.Callback, DialogInterface.OnKeyListener, View.OnLayoutChangeListener {

	private static final String TAG = "SignAppsActivity";

	private static final boolean DEBUG = BuildConfig.DEBUG;

	/**
	 * Ties the system file picker started by openFileChooser to the answer handled in
	 * onActivityResult.
	 */
	private static final int REQUEST_CHOOSE_FILE = 1000;

	private static final boolean AUTO_RECOVER = true;
	private static final String FILE_PROTOCOL_ANDROID_ASSET_BASE = "/android_asset/";
	private static final String ASSET_BLANK_HTML = "blank.html";
	/**
	 * Resolved paths ending in one of these extensions, in any letter case, are served under the
	 * requested URL; any other resolved file is reached by a redirect. For example "page.HTML"
	 * matches and "app.js" does not.
	 */
	private static final Pattern TRANSPARENT_REDIRECT_PATH_PATTERN = Pattern.compile("^.*\\.(htm|html|svg|xml|manifest)$", Pattern.CASE_INSENSITIVE);

	/**
	 * Relative UI directory that onCreate joins to the asset, internal and external bases; a
	 * request path already under one of those joined bases is not intercepted.
	 */
	private static final String SIGNAPPS_WWW_BASE = "signapps/ui";
	/**
	 * The only path reload ever requests; shouldIntercept decides which file answers it.
	 */
	private static final String SIGNAPPS_WWW_ENTRY = "/index.html";

	/**
	 * Passing 0 as the theme makes each dialog use the context's default dialog theme.
	 */
	private static final int DEFAULT_DIALOG_THEME_RESOURCE = 0;

	private static final String EXTRA_DISPLAY_ID = "displayId";

	private static final long SHOW_PROGRESS_DELAY_MILLIS = 500;
	private static final long HIDE_PROGRESS_DELAY_MILLIS = 500;
	/**
	 * Wait before rebinding after the service connection drops while the activity is resumed.
	 */
	private static final long BIND_SERVICE_DELAY_MILLIS = 3000;
	private static final boolean ENABLE_FULLSCREEN_AND_PAN_TO_FOCUS = false;
	private static final long LAYOUT_TRANSITION_DURATION_MILLIS = 200;

	private static final boolean ENABLE_INTERNAL_OVERLAY = false;
	/**
	 * Only in debug builds can a file under the external files directory replace the bundled asset
	 * with the same relative path.
	 */
	private static final boolean ENABLE_EXTERNAL_OVERLAY = DEBUG;

	/**
	 * Delay between polls of the page's focused element, and the idle time in standby before the
	 * screen is blanked again.
	 */
	private static final long WEBVIEW_FOCUS_RECT_OBSERVER_INTERVAL_MILLIS = 2000;
	private static final long USER_INTERACTION_TIMEOUT_MILLIS = 10000;

	/**
	 * Set by a critical memory trim; onDestroy then ends the process.
	 */
	private boolean mRestartOnDestroy = false;
	private Quirks mQuirks = null;

	private String mInternalWebBase = null;
	private String mExternalWebBase = null;
	private String mAssetWebBase = null;
	/**
	 * Bundle from the service's START_DISPLAY. While it is null, reload shows the blank page and
	 * the progress dialog, and shouldIntercept accepts only the entry path.
	 */
	private Bundle mServerInfo = null;

	private Display mDisplay = null;
	private int mDisplayId = Display.DEFAULT_DISPLAY;
	private Rect mDisplayRect = null;
	/**
	 * Last rectangles seen by onLayoutChange, compared there to skip unchanged layouts; the
	 * display rectangle also scales focus rectangles in WebViewFocusRectObserver.
	 */
	private Rect mVisibleRect = null;

	private Rect mWebViewRect = null;
	private Point mWebViewOffset = null;

	private WebViewFocusRectObserver mWebViewFocusRectObserver = null;
	private boolean mDocumentLoaded = false;
	/**
	 * True from creation until onResume and again after onPause; gates interaction handling,
	 * standby blanking and rebinding.
	 */
	private boolean mPaused = true;
	private boolean mStandby = false;
	private float mScreenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
	/**
	 * Set by onUserLeaveHint and cleared by onUserInteraction while resumed; onPause reads it to
	 * decide whether timers stop and the wake lock is released.
	 */
	private boolean mUserLeft = true;
	/**
	 * Screen-off timeout saved before blanking forced it to 0; 0 means nothing is saved.
	 */
	private int mSavedScreenOffTimeout = 0;
	/**
	 * One shared instance, so removeCallbacks can cancel the pending timeout before it is posted
	 * again.
	 */
	private final Runnable mUserInteractionTimeoutCallback = new Runnable() {
		public void run() {
			onUserInteractionTimeout();
		}
	};

	private PowerManager.WakeLock mWakeLock = null;
	private ContentResolver mContentResolver = null;
	/**
	 * mMessengerHandler runs on the main thread and receives service messages through mMessenger;
	 * mJobHandler runs on its own thread for thumbnail encoding.
	 */
	private Handler mMessengerHandler = null;
	private Messenger mMessenger = null;
	private HandlerThread mJobHandlerThread = null;
	private Handler mJobHandler = null;

	private LayoutTransition mLayoutTransition = null;
	private ViewGroup mRootLayout = null;
	private XWalkViewWrapper mXWalkView = null;

	/**
	 * Null until onServiceConnected and again after disconnection; each send either checks it or
	 * catches the failure.
	 */
	private Messenger mServiceMessenger = null;

	private ProgressDialog mProgressDialog = null;

	/**
	 * Callback of the last chooser that used the system picker; answered in onActivityResult.
	 */
	private ValueCallback<Uri> mFileChooserCallback = null;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// getCallingActivity is non-null only when this activity was started for a result. Any
		// launch not made that way by AutoRecoverActivity is therefore relaunched through it: it
		// receives an intent for this class in EXTRA_INTENT, FORWARD_RESULT hands its result to
		// whoever started this first instance, and this instance finishes at once.
		final ComponentName autoRecoverActivityComponent = new ComponentName(this, AutoRecoverActivity.class);
		final ComponentName callerActivityComponent = getCallingActivity();
		if (!autoRecoverActivityComponent.equals(callerActivityComponent)) {
			Log.i(TAG, "Starting AutoRecoverActivity...");
			final Intent intent = new Intent()
				.setComponent(autoRecoverActivityComponent)
				.putExtra(Intent.EXTRA_INTENT, new Intent(this, getClass()))
				.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(intent);
			finish();
			return;
		}

		Log.i(TAG, "Device Model Name = " + Id.getModelName());
		Log.i(TAG, "Device Family Name = " + Id.getModelFamilyName());

		mQuirks = Quirks.create(this);

		final File internalOverlayBase = getFilesDir();
		final File externalOverlayBase = getExternalFilesDir(null);
		// Converts each base directory to a URI path, for example the asset one to a path starting
		// "/android_asset/signapps/ui"; shouldIntercept compares request paths against these
		// prefixes.
		mInternalWebBase = new File(internalOverlayBase, SIGNAPPS_WWW_BASE).toURI().getPath();
		mExternalWebBase = new File(externalOverlayBase, SIGNAPPS_WWW_BASE).toURI().getPath();
		mAssetWebBase = new File(FILE_PROTOCOL_ANDROID_ASSET_BASE, SIGNAPPS_WWW_BASE).toURI().getPath();
		mServerInfo = null;

		mDisplay = getWindowManager().getDefaultDisplay();
		mDisplayId = Display.DEFAULT_DISPLAY;
		mDisplayRect = null;
		mVisibleRect = null;

		mWebViewRect = null;
		mWebViewOffset = null;

		mWebViewFocusRectObserver = null;
		mDocumentLoaded = false;
		mPaused = true;
		mStandby = false;
		mScreenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		mUserLeft = true;
		mSavedScreenOffTimeout = 0;

		// The partial lock keeps the CPU running. Because it is not reference counted, the acquire
		// in every onResume is undone by a single release in onPause or onDestroy.
		mWakeLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		mWakeLock.setReferenceCounted(false);

		mContentResolver = getContentResolver();
		mMessengerHandler = new Handler(this);
		mMessenger = new Messenger(mMessengerHandler);
		// Worker thread for JPEG encoding of thumbnails, so compression stays off the main thread;
		// onDestroy quits it.
		mJobHandlerThread = new HandlerThread("SignAppsActivity.JobHandler");
		mJobHandlerThread.start();
		mJobHandler = new Handler(mJobHandlerThread.getLooper());

		// Remote debugging of the web content is on only in debug builds, and is set before the
		// view is created.
		XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, DEBUG);
		mXWalkView = new XWalkViewWrapper(this);

		// All three clients are inner classes that read this activity's fields, so they must be
		// installed after those fields are set above.
		mXWalkView.setResourceClient(new ResourceClient());
		mXWalkView.setUIClient(new UIClient());
		mXWalkView.setDownloadListener(new DownloadListener());

		final XWalkSettings xSettings = mXWalkView.getSettings();
		xSettings.setBuiltInZoomControls(false);
		xSettings.setInitialPageScale(100);
		xSettings.setSupportZoom(false);
		// Zoom is off and the initial scale is 100 percent; the wide viewport follows the quirk
		// flag.
		xSettings.setUseWideViewPort(!mQuirks.disableWideViewPort);
		xSettings.setLoadWithOverviewMode(false);
		xSettings.setAllowFileAccess(true);
		xSettings.setAllowContentAccess(true);
		// Lets pages loaded from file URLs reach other origins; the whole UI is served as file
		// URLs through the interceptor.
		xSettings.setAllowUniversalAccessFromFileURLs(true);
		xSettings.setMediaPlaybackRequiresUserGesture(false);
		xSettings.setSupportSpatialNavigation(true);
		xSettings.setDomStorageEnabled(true);
		xSettings.setDatabaseEnabled(true);
		xSettings.setSaveFormData(true);
		xSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		xSettings.setSupportMultipleWindows(false);

		mLayoutTransition = new LayoutTransition();
		mLayoutTransition.setDuration(LAYOUT_TRANSITION_DURATION_MILLIS);
		mRootLayout = new FrameLayout(this);
		mRootLayout.addOnLayoutChangeListener(this);
		mRootLayout.addView(mXWalkView);

		setContentView(mRootLayout);

		// The web view was added before the transition was attached, so that first add is not
		// animated; later child additions or removals in the frame are, over 200 ms.
		mRootLayout.setLayoutTransition(mLayoutTransition);

		final Window window = getWindow();
		// Keeps the screen on, shows over the lock screen, dismisses the keyguard and turns the
		// screen on when the window is shown.
		window.addFlags(
				  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
		);
		window.setSoftInputMode(
				  WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
		);

		WindowUtils.hideNavigation(window);

		// Shared "please wait" dialog that back and outside touches cannot close; its key listener
		// routes keys to this activity so Ctrl+F5 and a long back press still work while it is up.
		mProgressDialog = new ProgressDialog(this, DEFAULT_DIALOG_THEME_RESOURCE) {
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setMessage(getString(R.string.please_wait));
				setCancelable(false);
				setCanceledOnTouchOutside(false);
			}
		};
		mProgressDialog.setOnKeyListener(this);

		// reload runs before bindService, so the blank page and, after a delay, the progress
		// dialog are shown while the service connects.
		loadIntent();
		reload();
		bindService();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only stores the intent; the page is not reloaded.
		setIntent(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (DEBUG) Log.d(TAG, "onDestroy");

		// quitSafely lets jobs that are already due finish. With mJobHandler nulled, a later
		// captureThumbnail_encode fails inside its catch and sends no reply.
		if (mJobHandlerThread != null) {
			mJobHandlerThread.quitSafely();
			mJobHandlerThread = null;
		}
		mJobHandler = null;

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		if (mXWalkView != null) {
			mXWalkView.onDestroy();
			mXWalkView = null;
		}

		mLayoutTransition = null;
		mRootLayout = null;

		mDisplay = null;
		mDisplayRect = null;
		mVisibleRect = null;

		mWebViewRect = null;
		mWebViewOffset = null;

		mWebViewFocusRectObserver = null;

		// A window closed without being left still holds the wake lock from onResume.
		mWakeLock.release();

		// removeDisplay runs inside while mServiceMessenger is still set, so the service hears
		// that the display is gone before the unbind.
		unbindService();

		mContentResolver = null;
		mMessengerHandler = null;
		mMessenger = null;

		// Ends the whole process, not just this activity, after a critical memory trim.
		if (mRestartOnDestroy) {
			System.exit(0);
		}
	}

	@Override
	protected void onStart() {
		if (DEBUG) Log.d(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		if (DEBUG) Log.d(TAG, "onResume");
		super.onResume();

		// Timers are resumed here because onPause stops them when the user has left.
		mXWalkView.onShow();
		mXWalkView.resumeTimers();

		mWakeLock.acquire();

		mPaused = false;

		// Registering here covers a service that connected before this resume; a service that
		// connects later registers in onServiceConnected. onUserInteraction then clears mUserLeft,
		// unblanks, and restarts the standby timer.
		addDisplay();
		onUserInteraction();
	}

	@Override
	protected void onPause() {
		if (DEBUG) Log.d(TAG, "onPause");
		super.onPause();

		mXWalkView.onHideForReal();
		// mUserLeft is set by onUserLeaveHint and cleared by any interaction. Timers pause and the
		// wake lock is released only when the user navigated away. A pause caused otherwise keeps
		// the page running and only restores the screen-off timeout; onDestroy releases the lock.
		if (mUserLeft) {
			mXWalkView.pauseTimersForReal();
			mQuirks.blankScreen(false);
			mWakeLock.release();
		} else {
			restoreScreenOffTimeout();
		}

		mPaused = true;
	}

	@Override
	protected void onStop() {
		if (DEBUG) Log.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CHOOSE_FILE:
				if (mFileChooserCallback != null) {
					// A canceled or empty pick answers null, so the page's chooser still
					// completes.
					if (resultCode == RESULT_OK && data != null) {
						mFileChooserCallback.onReceiveValue(data.getData());
					} else {
						mFileChooserCallback.onReceiveValue(null);
					}
				}
				break;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (DEBUG) Log.d(TAG, "onWindowFocusChanged: hasFocus = " + hasFocus);

		if (hasFocus) {
			WindowUtils.hideNavigation(getWindow());
		}
	}

	/**
	 * A short back press does nothing; only a long press on back leaves, through onKeyLongPress
	 * with RESULT_OK.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		switch (keyCode) {
			case KeyEvent.KEYCODE_F5:
				// Accepts Ctrl+F5 only: the first test fails when any meta bit other than Ctrl is
				// set, and the second needs Ctrl. F5 alone or Shift+Ctrl+F5 falls through to the
				// default case.
				if ((event.getMetaState() & ~KeyEvent.META_CTRL_MASK) == 0 &&
					(event.getMetaState() & KeyEvent.META_CTRL_MASK) != 0
				) {
					restartService();
					result = true;
					break;
				}
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}

		return result;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		boolean result;

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				setResult(RESULT_OK);
				finish();
				result = true;
				break;
			default:
				result = super.onKeyLongPress(keyCode, event);
				break;
		}

		return result;
	}

	@Override
	public void onTrimMemory(int level) {
		if (DEBUG) Log.d(TAG, "onTrimMemory: level = " + level);

		// Only the running-critical level acts: the activity finishes canceled, and onDestroy then
		// exits the process.
		switch (level) {
			case TRIM_MEMORY_RUNNING_CRITICAL:
				mRestartOnDestroy = true;
				setResult(RESULT_CANCELED);
				finish();
				break;
		}
	}

	@Override
	public void onUserInteraction() {
		if (DEBUG) Log.d(TAG, "onUserInteraction");

		if (!mPaused) {
			mUserLeft = false;
			blankScreen(false);
			// In standby each interaction restarts the idle window. For example, touches at 0 s
			// and 8 s blank the screen at 18 s.
			if (mStandby) {
				mMessengerHandler.removeCallbacks(mUserInteractionTimeoutCallback);
				mMessengerHandler.postDelayed(mUserInteractionTimeoutCallback, USER_INTERACTION_TIMEOUT_MILLIS);
			}
		}
	}

	private void onUserInteractionTimeout() {
		if (DEBUG) Log.d(TAG, "onUserInteractionTimeout");

		// Checked again when the timer fires, because the activity may have paused or left standby
		// after the callback was posted.
		if (!mPaused && mStandby) {
			blankScreen(true);
		}
	}

	@Override
	public void onUserLeaveHint() {
		if (DEBUG) Log.d(TAG, "onUserLeaveHint");

		// Read by onPause to choose between a full pause and only restoring the screen-off
		// timeout.
		mUserLeft = true;
	}

	@Override
	public void onLayoutChange(
		View v,
		int left,
		int top,
		int right,
		int bottom,
		int oldLeft,
		int oldTop,
		int oldRight,
		int oldBottom
	) {
		if (mRootLayout == v) {
			// update only if the visible or display rectangle has really changed.
			final Rect visibleRect = new Rect(left, top, right, bottom);
			// getDisplayRect may return null; the root view's own bounds then stand in for the
			// display.
			Rect displayRect = WindowUtils.getDisplayRect(getWindow(), mDisplay);
			if (displayRect == null) {
				displayRect = visibleRect;
			}
			if (!visibleRect.equals(mVisibleRect) || !displayRect.equals(mDisplayRect)) {
				mDisplayRect = displayRect;
				mVisibleRect = visibleRect;

				if (DEBUG) Log.d(TAG, "mDisplayRect = " + mDisplayRect);
				if (DEBUG) Log.d(TAG, "mVisibleRect = " + mVisibleRect);

				// Posted, so navigation is hidden again after the current layout pass.
				v.post(new Runnable() {
					public void run() {
						WindowUtils.hideNavigation(getWindow());
					}
				});

				updateWebViewLayout();
			}
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		if (DEBUG) Log.d(TAG, "onServiceConnected");

		// Wraps the binder, then registers this display so the service starts sending display
		// messages.
		mServiceMessenger = new Messenger(service);
		addDisplay();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		if (DEBUG) Log.d(TAG, "onServiceDisconnected");

		// The page drops to the blank document. While resumed, a rebind is tried after 3 s;
		// otherwise the activity finishes canceled.
		mServerInfo = null;
		mServiceMessenger = null;
		reload();

		if (mMessengerHandler != null && !mPaused) {
			mMessengerHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					bindService();
				}
			}, BIND_SERVICE_DELAY_MILLIS);
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public boolean handleMessage(Message message) {
		boolean handled = true;

		switch (message.what) {
			// Service messages arrive on the main thread. arg1 carries a display id and arg2 a
			// cookie that the capture reply sends back.
			case SignAppsService.MSG_START_DISPLAY:
				if (DEBUG) Log.d(TAG, "received START_DISPLAY");
				mServerInfo = message.getData();
				reload();
				break;
			case SignAppsService.MSG_STOP_DISPLAY:
				if (DEBUG) Log.d(TAG, "received STOP_DISPLAY");
				mServerInfo = null;
				reload();
				break;
			case SignAppsService.MSG_CAPTURE_THUMBNAIL:
				if (DEBUG) Log.d(TAG, "received CAPTURE_THUMBNAIL");
				captureThumbnail(message.arg1, message.arg2, message.getData());
				break;
			case SignAppsService.MSG_START_ACTIVITY:
				if (DEBUG) Log.d(TAG, "received START_ACTIVITY");
				startActivity(message.arg1, message.arg2, message.getData());
				break;
			case SignAppsService.MSG_CLOSE_DISPLAY:
				if (DEBUG) Log.d(TAG, "received CLOSE_DISPLAY");
				setResult(RESULT_OK);
				finish();
				break;
			case SignAppsService.MSG_SET_DISPLAY:
				if (DEBUG) Log.d(TAG, "received SET_DISPLAY");
				setDisplay(message.arg1, message.arg2, message.getData());
				break;
			default:
				handled = false;
				break;
		}

		return handled;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean result = false;

		switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				if (event.isLongPress()) {
					result = onKeyLongPress(keyCode, event);
				} else {
					result = onKeyDown(keyCode, event);
				}
				break;
			case KeyEvent.ACTION_UP:
				result = onKeyUp(keyCode, event);
				break;
			case KeyEvent.ACTION_MULTIPLE:
				result = onKeyMultiple(keyCode, event.getRepeatCount(), event);
				break;
		}

		return result;
	}

	/**
	 * Removes the pending poll and clears the field. A poll already running sees that it is no
	 * longer the current observer and stops.
	 */
	private void removeWebViewFocusRectObserver() {
		if (mWebViewFocusRectObserver != null) {
			if (mXWalkView != null) {
				mXWalkView.removeCallbacks(mWebViewFocusRectObserver);
			}
			mWebViewFocusRectObserver = null;
		}
	}

	/**
	 * Starts polling only when no observer exists; the first poll runs immediately.
	 */
	private void setupWebViewFocusRectObserver() {
		if (mWebViewFocusRectObserver == null) {
			mWebViewFocusRectObserver = new WebViewFocusRectObserver();
			mWebViewFocusRectObserver.run();
		}
	}

	private void updateWebViewLayout() {
		updateWebViewLayout(null);
	}

	private void updateWebViewLayout(Rect focusRect) {
	}

	private void loadIntent() {
		getIntent();
	}

	/**
	 * Starting the service before binding keeps it running as a started service even after unbind;
	 * the connection callbacks come to this activity.
	 */
	private void bindService() {
		startService(
			new Intent(this, SignAppsService.class)
				.setAction(SignAppsService.ACTION_START_SERVICE)
		);
		bindService(
			new Intent(this, SignAppsService.class), this, Context.BIND_AUTO_CREATE
		);
	}

	private void unbindService() {
		removeDisplay();
		// unbindService throws when not bound; the exception is swallowed so onDestroy can always
		// call this.
		try { unbindService(this); } catch (Exception ex) { /* Ignore */ }
	}

	private void reload() {
		mDocumentLoaded = false;
		if (mXWalkView != null) {
			if (DEBUG) Log.d(TAG, "reload");

			final String url = new Uri.Builder()
				.scheme("file")
				.path(SIGNAPPS_WWW_ENTRY)
				.build()
				.toString();
			mXWalkView.load(url, null);
			mXWalkView.getNavigationHistory().clear();

			if (mMessengerHandler != null) {
				// Decided when the runnable runs, 500 ms later: if START_DISPLAY arrived
				// meanwhile, the dialog is dismissed instead of shown. Each reload posts its own
				// runnable.
				mMessengerHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mProgressDialog != null) {
							if (mServerInfo != null) {
								mProgressDialog.dismiss();
							} else {
								WindowUtils.showDialogHideNavigation(mProgressDialog);
							}
						}
					}
				}, SHOW_PROGRESS_DELAY_MILLIS);
			}

			updateWebViewLayout();

			// Without server info, standby is cleared, which unblanks a resumed screen.
			if (mServerInfo == null) {
				setStandby(false);
			}
		}
	}

	/**
	 * Returns null to let a request load unchanged, a resolved file path to serve, or throws
	 * FileNotFoundException for a 404.
	 */
	private String shouldIntercept(Uri uri) throws IOException {
		String path = null;

		{
			// Non-file schemes such as http load unchanged; a URI with no scheme is treated like a
			// file URL.
			final String scheme = uri.getScheme();
			if (scheme != null && !scheme.equals("file")) {
				return null;
			}
		}

		{
			// File URLs that name a host load unchanged.
			final String host = uri.getHost();
			if (host != null && !host.isEmpty()) {
				return null;
			}
		}

		{
			File file;

			final String uriPath = uri.getPath();
			// Paths already inside a web base, typically from the redirect issued in
			// shouldInterceptLoadRequest, load as they are, which ends the redirect cycle.
			if (
				uriPath.startsWith(mExternalWebBase) ||
				uriPath.startsWith(mInternalWebBase) ||
				uriPath.startsWith(mAssetWebBase)
			) {
				return null;
			}

			// Any ".." segment gives a 404, so resolved paths stay inside their base directories.
			if (hasParentSegment(uriPath)) {
				throw new FileNotFoundException();
			}

			if (mServerInfo == null) {
				if (!uriPath.equals(SIGNAPPS_WWW_ENTRY)) {
					throw new FileNotFoundException();
				}
				file = new File(FILE_PROTOCOL_ANDROID_ASSET_BASE, ASSET_BLANK_HTML);
			} else if (!ENABLE_EXTERNAL_OVERLAY || !(file = new File(mExternalWebBase, uriPath)).isFile()) {
				file = new File(mAssetWebBase, uriPath);
			}
			path = file.getPath();
		}

		return path;
	}

	private static boolean hasParentSegment(String path) {
		// A limit of -1 keeps empty trailing segments, and only whole ".." segments count:
		// "/a..b/c" passes, while "/a/../b" is caught.
		for (String segment : path.split("/", -1)) {
			if (segment.equals("..")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Here any failure, including a rejected path, yields null, which means the request is not
	 * intercepted.
	 */
	private String shouldIntercept(String uri) throws IOException {
		String path = null;

		try {
			path = shouldIntercept(Uri.parse(uri));
		} catch (Exception ex) {
			// Ignore
		}

		return path;
	}

	private InputStream openFile(String path) throws IOException {
		InputStream inputStream = null;

		// For example "/android_asset/signapps/ui/index.html" opens asset "signapps/ui/index.html"
		// through the AssetManager; any other path is opened on the filesystem.
		if (path.startsWith(FILE_PROTOCOL_ANDROID_ASSET_BASE)) {
			final String assetPath = path.substring(FILE_PROTOCOL_ANDROID_ASSET_BASE.length());
			inputStream = getAssets().open(assetPath);
		} else {
			inputStream = new FileInputStream(path);
		}

		return inputStream;
	}

	private InputStream openFile(File file) throws IOException {
		return openFile(file.getPath());
	}

	private class ResourceClient extends XWalkResourceClient {
		public ResourceClient() {
			super(mXWalkView);
		}

		/**
		 * Non-GET requests get 405. HTML-like files (see the pattern) are served in place under
		 * the requested URL, typed by their extension. Everything else gets a 302 to the resolved
		 * file URL, keeping query and fragment.
		 */
		public XWalkWebResourceResponse shouldInterceptLoadRequest(XWalkView view, XWalkWebResourceRequest request) {
			XWalkWebResourceResponse response = null;

			try {
				final Uri uri = request.getUrl();
				final String path = shouldIntercept(uri);

				if (path == null) {
					response = null;
				} else if (!request.getMethod().equals("GET")) {
					response = createXWalkWebResourceResponse("text/plain", "utf-8", null, 405, "Method Not Allowed", null);
				} else if (TRANSPARENT_REDIRECT_PATH_PATTERN.matcher(path).matches()) {
					// svg becomes image/svg+xml, xml becomes text/xml, manifest becomes
					// text/cache-manifest, and htm or html becomes text/html.
					final String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
					final String mimeType = extension.equals("svg") ? "image/svg+xml" : extension.equals("xml") ? "text/xml" : extension.equals("manifest") ? "text/cache-manifest" : "text/html";
					response = createXWalkWebResourceResponse(mimeType, "utf-8", openFile(path));
				} else {
					final HashMap<String, String> responseHeaders = new HashMap<>();
					responseHeaders.put("Location", new Uri.Builder().scheme("file").path(path).encodedQuery(uri.getEncodedQuery()).encodedFragment(uri.getEncodedFragment()).toString());
					response = createXWalkWebResourceResponse("text/html", "utf-8", null, 302, "Found", responseHeaders);
				}
			} catch (FileNotFoundException ex) {
				response = createXWalkWebResourceResponse("text/plain", "utf-8", null, 404, "Not Found", null);
			} catch (Exception ex) {
				response = createXWalkWebResourceResponse("text/plain", "utf-8", null, 403, "Forbidden", null);
			}

			return response;
		}

		@Override
		public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
			if (DEBUG) Log.d(TAG, "onReceivedSslError: error = " + error);
			// Every certificate error cancels the load.
			callback.onReceiveValue(false);
		}
	}

	private class UIClient extends XWalkUIClient {
		public UIClient() {
			super(mXWalkView);
		}

		@Override
		public void onPageLoadStarted(XWalkView view, String url) {
			// Stays false until a load finishes; beforeunload handling reads it.
			mDocumentLoaded = false;
		}

		@Override
		public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
			if (status == XWalkUIClient.LoadStatus.FINISHED) {
				mDocumentLoaded = true;
				if (mServerInfo != null) {
				}
			}
		}

		@Override
		public void openFileChooser(XWalkView view, ValueCallback<Uri> callback, String acceptType, String capture) {
			boolean hasAdapiPackage = false;
			String[] acceptTypes = null;

			try {
				// Splits the comma list and trims each entry, so " image/png , .txt" becomes
				// ["image/png", ".txt"]. If any entry equals LicenseManager.PACKAGE_TYPE, the
				// license picker replaces the system picker.
				final String acceptTypesString = acceptType.trim();
				if (!acceptTypesString.isEmpty()) {
					acceptTypes = acceptTypesString.split(",", -1);
					for (int i = 0; i < acceptTypes.length; ++i) {
						final String trimmedAcceptType = acceptTypes[i].trim();
						acceptTypes[i] = trimmedAcceptType;
						hasAdapiPackage |= LicenseManager.PACKAGE_TYPE.equals(trimmedAcceptType);
					}
				}

				if (hasAdapiPackage) {

					final Context context = SignAppsActivity.this;
					final LicensePickerDialog dialog = new LicensePickerDialog(SignAppsActivity.this, DEFAULT_DIALOG_THEME_RESOURCE);
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					dialog.setButton(
						DialogInterface.BUTTON_NEGATIVE,
						context.getString(android.R.string.cancel),
						(DialogInterface.OnClickListener)null
					);
					dialog.setOnDismissListener(
						new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface _dialog) {
								// Runs on any dismissal, so the page receives whatever getResult
								// holds, whether the user picked or canceled.
								callback.onReceiveValue(dialog.getResult());
							}
						}
					);
					WindowUtils.showDialogHideNavigation(dialog);

				} else {

					// Opens any openable content type, narrowed by EXTRA_MIME_TYPES when types
					// were given; the answer comes through onActivityResult.
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
						.setType("*/*")
						.addCategory(Intent.CATEGORY_OPENABLE);
					if (acceptTypes != null) {
						intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes);
					}

					startActivityForResult(intent, REQUEST_CHOOSE_FILE);
					mFileChooserCallback = callback;

				}
			} catch (Exception ex) {
				// Any failure, such as a null acceptType or no activity able to handle the intent,
				// answers null so the page is not left waiting.
				callback.onReceiveValue(null);
			}
		}

		@Override
		public boolean onJavascriptModalDialog(
			XWalkView view,
			JavascriptMessageType type,
			String url,
			String message,
			String defaultValue,
			XWalkJavascriptResult result
		) {
			boolean handled = true;

			if (DEBUG) Log.d(TAG, "onJavascriptModalDialog: type = " + type + " message = " + message);

			switch (type) {
				// After a finished load the prompt is canceled, so the page stays; during a load
				// it is confirmed, so navigation goes ahead. The answer is posted to the view and
				// given after this callback returns.
				case JAVASCRIPT_BEFOREUNLOAD:
					if (mDocumentLoaded) {
						if (DEBUG) Log.d(TAG, "onJavascriptModalDialog: send 'cancel' result");
						view.post(new Runnable() {
							@Override
							public void run() {
								result.cancel();
							}
						});
					} else {
						if (DEBUG) Log.d(TAG, "onJavascriptModalDialog: send 'confirm' result");
						view.post(new Runnable() {
							@Override
							public void run() {
								result.confirm();
							}
						});
					}
					break;
				default:
					handled = super.onJavascriptModalDialog(view, type, url, message, defaultValue, result);
					break;
			}

			return handled;
		}

		@Override
		public void onScaleChanged(XWalkView view, float oldScale, float newScale) {
			if (DEBUG) Log.d(TAG, "onScaleChanged: " + oldScale + " -> " + newScale);
		}
	}

	private class DownloadListener extends XWalkDownloadListener {
		/**
		 * The cookie manager forwards the page's cookies to the download connection.
		 * mRecentLocation holds the toString of the last chosen location and lasts across
		 * downloads.
		 */
		private final XWalkCookieManager mCookieManager = new XWalkCookieManager();
		private String mRecentLocation = null;

		public DownloadListener() {
			super(SignAppsActivity.this);
		}

		@Override
		public void onDownloadStart(
			final String url,
			final String userAgent,
			final String contentDisposition,
			final String mimeType,
			long contentLength
		) {
			if (DEBUG) Log.d(TAG, "onDownloadStart: url = " + url);

			try {

				final Context context = SignAppsActivity.this;
				final String targetName = FileUtils.guessFileName(url, contentDisposition, mimeType);
				final String cookie = mCookieManager.getCookie(url);

				final ArrayAdapter<DownloadLocation> adapter = new ArrayAdapter<DownloadLocation>(
					context, android.R.layout.select_dialog_singlechoice, android.R.id.text1) {
					@Override
					public boolean isEnabled(int position) {
						// Guards the range, so INVALID_POSITION (-1) counts as disabled; only
						// enabled locations are added to the list.
						return position >= 0 && position < getCount() ? getItem(position).enabled : false;
					}
				};

				DownloadLocation firstItem = null;
				DownloadLocation bestItem = null;
				for (PortableStorageVolume volume : PortableStorageManager.getInstance(context).getVolumeList()) {
					final File root_dir = volume.getPathFile();
					final File download_dir = new File(root_dir, Environment.DIRECTORY_DOWNLOADS);
					final boolean enabled;

					// A volume is usable when it is mounted and either its Download directory is a
					// writable directory, or that directory does not exist yet and the root is
					// writable, since download creates it.
					if (!volume.getState().equals(Environment.MEDIA_MOUNTED)) {
						enabled = false;
					} else if (download_dir.exists()) {
						enabled = download_dir.isDirectory() && download_dir.canWrite();
					} else {
						enabled = root_dir.isDirectory() && root_dir.canWrite();
					}

					final DownloadLocation item = new DownloadLocation(volume.getDescription(), download_dir, enabled);

					if (enabled) {
						if (firstItem == null) {
							firstItem = item;
						}

						// The default is the first removable usable volume, replaced by the
						// location chosen last time if it is still listed; with neither,
						// initialPosition falls back to the first usable one.
						if (bestItem == null && volume.isRemovable()) {
							bestItem = item;
						}

						if (item.toString().equals(mRecentLocation)) {
							bestItem = item;
						}

						adapter.add(item);
					}
				}

				final AlertDialog.Builder builder = new AlertDialog.Builder(context, DEFAULT_DIALOG_THEME_RESOURCE);
				builder.setIcon(android.R.drawable.stat_sys_download_done);
				builder.setTitle(targetName);
				// Nothing is checked at build time; the initial item is checked only after the
				// dialog is shown.
				builder.setSingleChoiceItems(adapter, -1, null);
				builder.setCancelable(false);
				builder.setOnKeyListener(SignAppsActivity.this);

				final AlertDialog dialog = builder.create();
				final ListView listView = dialog.getListView();
				listView.setItemsCanFocus(true);

				int initialPosition = ListView.INVALID_POSITION;
				if (bestItem != null) {
					initialPosition = adapter.getPosition(bestItem);
				} else if (firstItem != null) {
					initialPosition = adapter.getPosition(firstItem);
				}

				final DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final int checkedItemPosition = listView.getCheckedItemPosition();
						// Cancel, or Save with no checked item (position -1), cancels the dialog.
						if (which != DialogInterface.BUTTON_POSITIVE ||
							!adapter.isEnabled(checkedItemPosition)
						) {
							dialog.cancel();
						} else {
							final DownloadLocation item = adapter.getItem(checkedItemPosition);
							mRecentLocation = item.toString();
							dialog.dismiss();
							onDownloadTargetChecked(url, userAgent, cookie, item, targetName);
						}
					}
				};
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.save), onClick);
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), onClick);
				WindowUtils.showDialogHideNavigation(dialog);

				if (initialPosition > ListView.INVALID_POSITION) {
					listView.setItemChecked(initialPosition, true);
					listView.setSelection(initialPosition);
				}
				WindowUtils.showDialogHideNavigation(dialog);

			} catch (Exception ex) {
				Log.e(TAG, "onDownloadStart: ", ex);
			}
		}

		private void onDownloadTargetChecked(
			final String url,
			final String userAgent,
			final String cookie,
			final DownloadLocation targetLocation,
			final String targetName
		) {
			if (DEBUG) Log.d(TAG, "onDownloadTargetChecked: targetLocation = " + targetLocation.toString());

			try {

				final Context context = SignAppsActivity.this;
				final ProgressDialog dialog = new ProgressDialog(context, DEFAULT_DIALOG_THEME_RESOURCE) {
					@Override
					protected void onCreate(Bundle savedInstanceState) {
						super.onCreate(savedInstanceState);
						setMessage(getString(R.string.please_wait));
						setCancelable(false);
						setCanceledOnTouchOutside(false);
					}
				};

				// The copy runs on a plain thread and its result is posted back to the main
				// handler; the result dialog appears only if the progress dialog is still showing,
				// so a canceled download shows nothing.
				final Thread thread = new Thread(new Runnable() {
					public void run() {
						boolean succeeded;
						String message;

						try {
							download(url, userAgent, cookie, targetLocation, targetName);
							succeeded = true;
							message = getString(R.string.done);
						} catch (Exception ex) {
							Log.e(TAG, "download: " + ex.toString(), ex);
							succeeded = false;
							message = getString(R.string.error);
						}

						final boolean _succeeded = succeeded;
						final String _message = message;

						try {
							mMessengerHandler.post(new Runnable() {
								public void run() {
									if (dialog.isShowing()) {
										dialog.dismiss();
										onDownloadComplete(targetName, _succeeded, _message);
									}
								}
							});
						} catch (Exception ex) {
							// Ignore
						}
					}
				});

				dialog.setIcon(android.R.drawable.stat_sys_download);
				dialog.setTitle(targetName);
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (DialogInterface.OnClickListener)null);
				dialog.setOnKeyListener(SignAppsActivity.this);
				// Dismissing by Cancel interrupts the thread; download checks the flag only before
				// and after opening the stream.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						try {
							thread.interrupt();
						} catch (Exception ex) {
							// Ignore
						}
					}
				});
				thread.start();
				WindowUtils.showDialogHideNavigation(dialog);

			} catch (Exception ex) {
				Log.e(TAG, "onDownloadTargetChecked: ", ex);
			}
		}

		private void onDownloadComplete(final String targetName, boolean succeeded, String message) {
			if (DEBUG) Log.d(TAG, "onDownloadComplete: " + (succeeded ? "succeeded" : "failed"));

			try {
				final Context context = SignAppsActivity.this;

				final AlertDialog.Builder builder = new AlertDialog.Builder(context, DEFAULT_DIALOG_THEME_RESOURCE);
				// The icon and message reflect success or failure; back and Ctrl+F5 still go to
				// the activity through its key listener.
				builder.setIcon(succeeded ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_notify_error);
				builder.setTitle(targetName);
				if (message != null) {
					builder.setMessage(message);
				}
				builder.setPositiveButton(android.R.string.ok, null);
				builder.setCancelable(false);
				builder.setOnKeyListener(SignAppsActivity.this);

				final AlertDialog dialog = builder.create();
				WindowUtils.showDialogHideNavigation(dialog);

			} catch (Exception ex) {
				Log.e(TAG, "onDownloadComplete: ", ex);
			}
		}

		private void download(
			final String url,
			final String userAgent,
			final String cookie,
			final DownloadLocation targetLocation,
			final String targetName
		) throws Exception {
			if (DEBUG) Log.d(TAG, "download: ");

			File targetFile;
			{
				final File targetDir = targetLocation.path;
				targetDir.mkdirs();

				// Splits at the last dot: "report.pdf" becomes "report" and ".pdf". A leading dot
				// (".profile") or a trailing dot ("notes.") leaves no extension, and the whole
				// name becomes the base.
				int extensionIndex = targetName.lastIndexOf(".");
				if (extensionIndex < 1 || (extensionIndex + 1) >= targetName.length()) {
					extensionIndex = targetName.length();
				}

				final String targetBaseName = targetName.substring(0, extensionIndex);
				final String targetExtension = targetName.substring(extensionIndex);

				final int targetNameLength = targetName.length();
				final int targetBaseNameLength = targetBaseName.length();
				final int targetExtensionLength = targetExtension.length();

				final Pattern pattern = Pattern.compile("-([0-9]+)");

				// -1 means no clash, 0 means the exact name exists, and n is the highest "-n"
				// suffix found; names are compared without regard to case.
				int maxSerialNumber = -1;
				for (String name : Arrays.asList(targetDir.list())) {
					final int nameLength = name.length();
					// With target "report.pdf" (10 chars), "report-2.pdf" (12 chars) yields serial
					// 2 and "report.pdf" yields 0, so the file is written as "report-3.pdf". With
					// only "report.pdf" present it is written as "report-1.pdf". A serial too
					// large for an int makes parseInt throw, and the download reports an error.
					if (nameLength > (targetNameLength + 1)) {
						if (name.substring(0, targetBaseNameLength).equalsIgnoreCase(targetBaseName) &&
							name.substring(nameLength - targetExtensionLength).equalsIgnoreCase(targetExtension)
						) {
							final Matcher matcher = pattern.matcher(name.substring(targetBaseNameLength, nameLength - targetExtensionLength));
							if (matcher.matches()) {
								maxSerialNumber = Math.max(maxSerialNumber, Integer.parseInt(matcher.group(1)));
							}
						}
					} else if (maxSerialNumber < 0) {
						if (nameLength == targetNameLength && name.equalsIgnoreCase(targetName)) {
							maxSerialNumber = 0;
						}
					}
				}

				if (maxSerialNumber < 0) {
					targetFile = new File(targetDir, targetName);
				} else {
					targetFile = new File(targetDir, String.format(
						"%s-%d%s", targetBaseName, maxSerialNumber + 1, targetExtension));
				}

				if (DEBUG) Log.d(TAG, "download: targetFile = " + targetFile.getPath());
			}

			InputStream inputStream = null;

			// Thread.interrupted also clears the flag, so each check sees only interrupts that
			// came after the previous one.
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}

			final Uri uri = Uri.parse(url);
			// File URLs are read from the same source the page was served from; other URLs go
			// through URLConnection with the page's user agent and cookies.
			final String interceptedFile = shouldIntercept(uri);
			if (interceptedFile != null) {
				inputStream = openFile(interceptedFile);
			} else {
				final URLConnection connection = new URL(url).openConnection();
				connection.setRequestProperty("User-Agent", userAgent);
				connection.setRequestProperty("Cookie", cookie);
				connection.connect();
				inputStream = connection.getInputStream();
			}

			if (DEBUG) Log.d(TAG, "download: connected");

			if (Thread.interrupted()) {
				inputStream.close();
				throw new InterruptedException();
			}

			if (DEBUG) Log.d(TAG, "download: copy in progress");

			// A failed copy deletes the partial file and rethrows; the stream is closed either
			// way.
			try {
				FileUtils.copyInputStreamToFile(inputStream, targetFile.getPath());
			} catch (Exception ex) {
				targetFile.delete();
				throw ex;
			} finally {
				if (inputStream != null) {
					try { inputStream.close(); } catch (Exception ex) { /* Ignore */ }
				}
			}
		}
	}

	/**
	 * Its toString, "description (path)", is what the list shows and what mRecentLocation is
	 * matched against.
	 */
	private static class DownloadLocation {
		public final String description;
		public final File path;
		public final boolean enabled;

		public DownloadLocation(String _description, File _path, boolean _enabled) {
			description = _description;
			path = _path;
			enabled = _enabled;
		}

		@Override
		public String toString() {
			return String.format("%s (%s)", description, path.getPath());
		}
	}

	/**
	 * Polls the page's focused element every 2 s and maps its CSS-pixel box onto mDisplayRect.
	 * Each run first checks that it is still the current observer, so removing it stops the chain.
	 */
	private class WebViewFocusRectObserver implements Runnable, ValueCallback<String> {
		public void run() {
			if (mWebViewFocusRectObserver == this) {
				if (mXWalkView == null) {
					removeWebViewFocusRectObserver();
				} else {
					// Sums offsets up the offsetParent chain minus the scroll position, and adds
					// the window's outer size for scaling; it returns {} when nothing is focused.
					final String script = "(function () {"
						+ "    var e = document.activeElement;"
						+ "    if (e == null) return {};"
						+ "    var r = { x: e.offsetLeft - scrollX, y: e.offsetTop - scrollY, width: e.offsetWidth, height: e.offsetHeight, outerWidth: outerWidth, outerHeight: outerHeight };"
						+ "    while ((e = e.offsetParent) != null) {"
						+ "        r.x += e.offsetLeft;"
						+ "        r.y += e.offsetTop;"
						+ "    }"
						+ "    return r;"
						+ "})();";

					mXWalkView.evaluateJavascript(script, this);
				}
			}
		}

		@Override
		public void onReceiveValue(String resultString) {
			try {
				final JSONObject json = new JSONObject(resultString);

				final int css_left = json.getInt("x");
				final int css_top = json.getInt("y");
				final int css_right = css_left + json.getInt("width");
				final int css_bottom = css_top + json.getInt("height");
				final int css_outerWidth = json.getInt("outerWidth");
				final int css_outerHeight = json.getInt("outerHeight");

				final int outerWidth = mDisplayRect.width();
				final int outerHeight = mDisplayRect.height();

				// The multiply comes before the integer divide to keep precision. For example, CSS
				// x 100 with CSS outer width 960 on a display 1920 wide at left 0 gives 100 * 1920
				// / 960 = 200.
				final int left = mDisplayRect.left + (css_left * outerWidth / css_outerWidth);
				final int top = mDisplayRect.top + (css_top * outerHeight / css_outerHeight);
				final int right = mDisplayRect.left + (css_right * outerWidth / css_outerWidth);
				final int bottom = mDisplayRect.top + (css_bottom * outerHeight / css_outerHeight);
				final Rect rect = new Rect(left, top, right, bottom);

				updateWebViewLayout(rect);
			} catch (Exception ex) {
				// Any failure, such as {} lacking keys, a zero outer size or a null display
				// rectangle, falls back to the whole display rectangle.
				updateWebViewLayout(mDisplayRect);
			}

			if (mWebViewFocusRectObserver == this) {
				if (mXWalkView == null) {
					removeWebViewFocusRectObserver();
				} else {
					// Reschedules only while still the current observer and the view exists.
					mXWalkView.postDelayed(this, WEBVIEW_FOCUS_RECT_OBSERVER_INTERVAL_MILLIS);
				}
			}
		}
	}

	@SuppressWarnings("null")
	private void restartService() {
		mServerInfo = null;
		reload();

		if (mServiceMessenger != null) {
			try {
				final Message message = Message.obtain();
				message.what = SignAppsService.MSG_RESTART_SERVICE;
				mServiceMessenger.send(message);
			} catch (Exception ex) {
				// Ignore
			}
		}
	}

	/**
	 * replyTo routes the service's messages to handleMessage. Send failures are ignored, and the
	 * registration is sent again on the next resume or connection.
	 */
	private void addDisplay() {
		if (mServiceMessenger != null) {
			try {
				final Message message = Message.obtain();
				message.what = SignAppsService.MSG_ADD_DISPLAY;
				message.arg1 = mDisplayId;
				message.replyTo = mMessenger;
				mServiceMessenger.send(message);
			} catch (Exception ex) {
				// Ignore
			}
		}
	}

	private void removeDisplay() {
		if (mServiceMessenger != null) {
			try {
				final Message message = Message.obtain();
				message.what = SignAppsService.MSG_REMOVE_DISPLAY;
				message.arg1 = mDisplayId;
				message.replyTo = mMessenger;
				mServiceMessenger.send(message);
			} catch (Exception ex) {
				// Ignore
			}
		}
	}

	/**
	 * Captures only for the display this activity registered, with a live view; any other request
	 * still gets a reply with a null result, so the cookie is always answered.
	 */
	private void captureThumbnail(int displayId, int cookie, Bundle params) {
		if (mXWalkView != null && displayId == mDisplayId) {
			mXWalkView.captureBitmapAsync(new XWalkGetBitmapCallback() {
				public void onFinishGetBitmap(Bitmap bitmap, int response) {
					captureThumbnail_encode(cookie, bitmap);
				}
			});
		} else {
			captureThumbnail_encode(cookie, null);
		}
	}

	private void captureThumbnail_encode(final int cookie, final Bitmap bitmap) {
		try {
			// After onDestroy mJobHandler is null; the failed post is caught and no reply is sent.
			mJobHandler.post(new Runnable() {
				public void run() {
					try {
						if (bitmap != null) {

							final int width = bitmap.getWidth();
							final int height = bitmap.getHeight();
							// The longer side is capped at 1024 with the aspect ratio kept:
							// 1920x1080 becomes 1024x576 (ratio 0.5333), and a 800x600 image is
							// left as is. The original is recycled once the scaled copy exists.
							final int maxDimension = Math.max(width, height);

							final Bitmap scaledBitmap;
							final int THUMBNAIL_MAX_DIMENSION = 1024;
							if (maxDimension > THUMBNAIL_MAX_DIMENSION) {
								final float scaleRatio = (float)THUMBNAIL_MAX_DIMENSION / maxDimension;
								final int scaledWidth = Math.round(width * scaleRatio);
								final int scaledHeight = Math.round(height * scaleRatio);
								scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
								bitmap.recycle();
							} else {
								scaledBitmap = bitmap;
							}

							final ByteArrayOutputStream output = new ByteArrayOutputStream();
							scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
							scaledBitmap.recycle();

							output.close();

							// A success replies and returns; every failure path falls through to a
							// null reply.
							captureThumbnail_reply(cookie, output.toByteArray());

							return;
						}
					} catch (Exception ex) {
						// Ignore
					}

					captureThumbnail_reply(cookie, null);
				}
			});
		} catch (Exception ex) {
			// Ignore
		}
	}

	@SuppressWarnings("null")
	private void captureThumbnail_reply(int cookie, final byte[] result) {
		try {
			mMessengerHandler.post(new Runnable() {
				public void run() {
					try {
						final Bundle params = new Bundle();
						params.putByteArray("result", result);

						final Message message = Message.obtain();
						message.what = SignAppsService.MSG_CALLBACK;
						message.arg1 = mDisplayId;
						message.arg2 = cookie;
						message.setData(params);
						mServiceMessenger.send(message);
					} catch (Exception ex) {
						// Ignore
					}
				}
			});
		} catch (Exception ex) {
			// Ignore
		}
	}

	private void startActivity(int displayId, int cookie, Bundle params) {
		// Acts only for this display, with a live view and a non-null "intent" parcel; launch
		// failures are logged.
		final Intent intent = params.getParcelable("intent");

		if (mXWalkView != null && displayId == mDisplayId && intent != null) {
			try {
				startActivity(intent);
			} catch (Exception ex) {
				Log.e(TAG, "startActivity: displayId = " + displayId + ", intent = " + intent, ex);
			}
		}
	}

	private void setDisplay(int displayId, int cookie, Bundle params) {
		try {
			// Each key defaults to its current value, so absent keys change nothing; for example
			// {standby: true} blanks the screen and leaves brightness and orientation alone. An
			// exception logs and skips the keys after it.
			setStandby(params.getBoolean("standby", mStandby));
			setScreenBrightness(params.getFloat("screenBrightness", mScreenBrightness));
			setRequestedOrientation(params.getInt("screenOrientation", getRequestedOrientation()));
		} catch (Exception ex) {
			Log.e(TAG, "setDisplay: displayId = " + displayId, ex);
		}
	}

	private void setStandby(boolean standby) {
		if (mStandby != standby) {
			mStandby = standby;
			if (mPaused) {
				// While paused, entering standby changes nothing right away: after the next
				// resume, onUserInteraction unblanks the screen and arms the idle timer, which
				// blanks it 10 s later. Leaving standby while paused, without the user having
				// left, starts ScreenOnActivity.
				if (!standby && !mUserLeft) {
					startActivity(new Intent(this, ScreenOnActivity.class));
				}
			} else {
				blankScreen(standby);
			}
		}
	}

	private void setScreenBrightness(float screenBrightness) {
		if (mScreenBrightness != screenBrightness) {
			mScreenBrightness = screenBrightness;
			// BRIGHTNESS_OVERRIDE_NONE (-1) returns control to the system, and a value from 0 to 1
			// overrides brightness for this window; the quirks object is told first.
			mQuirks.setScreenBrightness(screenBrightness);
			final Window window = getWindow();
			final WindowManager.LayoutParams attrs = window.getAttributes();
			attrs.screenBrightness = screenBrightness;
			window.setAttributes(attrs);
		}
	}

	private void blankScreen(boolean blank) {
		final int visibility = blank ? View.INVISIBLE : View.VISIBLE;

		// The visibility check makes repeated calls do nothing. setScreenOffTimeout relies on
		// this, since it saves the user's timeout only when nothing is saved yet.
		if (mXWalkView.getVisibility() != visibility) {
			mXWalkView.setVisibility(visibility);
			mQuirks.blankScreen(blank);
			WindowUtils.blankScreen(getWindow(), blank);
			if (!blank) {
				restoreScreenOffTimeout();
			} else {
				setScreenOffTimeout(0);
			}
		}
	}

	private void restoreScreenOffTimeout() {
		// The saved value is written back only if the setting is still 0, so a timeout changed
		// elsewhere meanwhile is kept; the saved value is cleared either way.
		if (mSavedScreenOffTimeout != 0) {
			final int currentScreenOffTimeout =
				Settings.System.getInt(mContentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 0);
			if (currentScreenOffTimeout == 0) {
				Settings.System.putInt(
					mContentResolver,
					Settings.System.SCREEN_OFF_TIMEOUT,
					mSavedScreenOffTimeout
				);
			}
		}

		mSavedScreenOffTimeout = 0;
	}

	private void setScreenOffTimeout(int screenOffTimeout) {
		// Saves only the first timeout, so calling again while blanked does not overwrite the
		// original with 0.
		if (mSavedScreenOffTimeout == 0) {
			mSavedScreenOffTimeout =
				Settings.System.getInt(mContentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 0);
		}

		Settings.System.putInt(
			mContentResolver,
			Settings.System.SCREEN_OFF_TIMEOUT,
			screenOffTimeout
		);
	}
}
