/*
 * Defines a volume control for one audio output: callers raise, lower, set or read its volume and
 * mute state, and call release when finished. The ADJUST constants reuse AudioManager's adjustment
 * direction values.
 */
package com.norrelio.util;

import android.media.AudioManager;

public interface AudioOut {
    public final static int ADJUST_MUTE = AudioManager.ADJUST_MUTE;
    public final static int ADJUST_UNMUTE = AudioManager.ADJUST_UNMUTE;
    public final static int ADJUST_RAISE = AudioManager.ADJUST_RAISE;
    public final static int ADJUST_LOWER = AudioManager.ADJUST_LOWER;
    public final static int ADJUST_TOGGLE_MUTE = AudioManager.ADJUST_TOGGLE_MUTE;

    public void release();

    public String getName();

    public void adjustVolume(int direction, int flags);

    public void setVolume(int volume, int flags);

    public int getVolume();

    public int getMaxVolume();

    public boolean isMute();
}
