package com.norrelio.mockingbird;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Turns the screen on over the keyguard and finishes, so the signage window comes back.
 */
public class ScreenOnActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                             WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                             WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                             WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        finish();
    }
}
