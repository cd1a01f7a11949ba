/*
 * Helpers for a window: hiding the system bars with sticky immersive flags, showing a dialog
 * without bringing the bars back, computing the full display rectangle relative to the content
 * view, and blanking or waking the screen through window flags.
 */
package com.norrelio.util;

import android.app.Dialog;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class WindowUtils {
    public static void enterImmersiveMode(Window window) {
        View view = window.getDecorView();
        if (view != null) {
            // setSystemUiVisibility replaces the decor view's previous flags rather than merging
            // with them.
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    public static void hideNavigation(Window window) {
        enterImmersiveMode(window);
    }

    public static void showDialogHideNavigation(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            // Keep the dialog unfocusable while showing so the navigation bar stays hidden
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            // Once the dialog is shown, its window gets the immersive flags, and only then is
            // focus re-enabled so the dialog can receive input.
            dialog.show();
            enterImmersiveMode(window);
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * Offsets the real display size by the negated position of the content view, which gives the
     * display bounds in content-view coordinates. Example: content at (0, 48) on a 1920x1080
     * display yields (0, -48, 1920, 1032). Returns null if anything throws, such as when there is
     * no content view.
     */
    public static Rect getDisplayRect(Window window, Display display) {
        Rect rect = null;
        try {
            Point displayRealSize = new Point();
            display.getRealSize(displayRealSize);
            View contentView = window.findViewById(android.R.id.content);
            int left = -contentView.getLeft();
            int top = -contentView.getTop();
            int right = left + displayRealSize.x;
            int bottom = top + displayRealSize.y;
            rect = new Rect(left, top, right, bottom);
        } catch (Exception e) {
        }
        return rect;
    }

    /**
     * Blanking clears only FLAG_KEEP_SCREEN_ON and sets button brightness to 0. Unblanking adds
     * four flags and restores default button brightness (-1). The other three flags from an
     * earlier unblank stay set after blanking.
     */
    public static void blankScreen(Window window, boolean blank) {
        try {
            WindowManager.LayoutParams attrs = window.getAttributes();
            if (blank) {
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                attrs.buttonBrightness = 0.0f;
            } else {
                attrs.flags |=WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        |WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        |WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        |WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
                attrs.buttonBrightness = -1.0f;
            }
            // The changed attributes take effect only when passed back through setAttributes; any
            // exception is ignored.
            window.setAttributes(attrs);
        } catch (Exception e) {
        }
    }
}
