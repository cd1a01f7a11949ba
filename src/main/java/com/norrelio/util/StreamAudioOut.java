/*
 * Implements AudioOut for one AudioManager stream type. From API 23, mute goes through the
 * stream's own mute state. Below API 23, the class tracks mute itself in mMute and applies it with
 * setStreamMute. It clears any mute it set when the volume is raised or set and when release is
 * called.
 */
package com.norrelio.util;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

public class StreamAudioOut implements AudioOut {
    private final AudioManager mAudioManager;
    private final int mStreamType;
    private final String mName;

    /**
     * Used only below API 23; records whether this object has muted the stream, so each mute it
     * sets is later undone.
     */
    private boolean mMute;

    public StreamAudioOut(Context context, int streamType, String name) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mStreamType = streamType;
        mName = name;
        mMute = false;
    }

    @Override
    public void release() {
        if (Build.VERSION.SDK_INT < 23) {
            if (mMute) {
                mAudioManager.setStreamMute(mStreamType, false);
                mMute = false;
            }
        }
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void adjustVolume(int direction, int flags) {
        // Direction values outside the five cases below are ignored.
        switch (direction) {
            // Raising while muted first unmutes, then falls into the LOWER case, which applies the
            // adjustment.
            case ADJUST_RAISE:
                if (Build.VERSION.SDK_INT < 23) {
                    if (mMute) {
                        mAudioManager.setStreamMute(mStreamType, false);
                        mMute = false;
                    }
                }
                // fall through
            case ADJUST_LOWER:
                if (Build.VERSION.SDK_INT < 23) {
                    // Below API 23, lowering while muted is skipped and the stream stays muted at
                    // its current volume.
                    if (direction == ADJUST_LOWER && mMute)
                        break;
                }
                mAudioManager.adjustStreamVolume(mStreamType, direction, flags);
                break;
            case ADJUST_MUTE:
            case ADJUST_UNMUTE:
            case ADJUST_TOGGLE_MUTE:
                if (Build.VERSION.SDK_INT >= 23) {
                    mAudioManager.adjustStreamVolume(mStreamType, direction, flags);
                } else {
                    // Works out the target state from the tracked flag and calls setStreamMute
                    // only when that state changes. Example: TOGGLE_MUTE with mMute false mutes
                    // once, and a following MUTE does nothing.
                    boolean mute = mMute;
                    switch (direction) {
                        case ADJUST_MUTE:
                            mute = true;
                            break;
                        case ADJUST_UNMUTE:
                            mute = false;
                            break;
                        case ADJUST_TOGGLE_MUTE:
                            mute = !mute;
                            break;
                    }
                    if (mute != mMute) {
                        mAudioManager.setStreamMute(mStreamType, mute);
                        mMute = mute;
                    }
                }
                break;
        }
    }

    @Override
    public void setVolume(int volume, int flags) {
        mAudioManager.setStreamVolume(mStreamType, volume, flags);
        // Below API 23, setting any volume also clears a mute this object set.
        if (Build.VERSION.SDK_INT < 23) {
            if (mMute) {
                mAudioManager.setStreamMute(mStreamType, false);
                mMute = false;
            }
        }
    }

    @Override
    public int getVolume() {
        return mAudioManager.getStreamVolume(mStreamType);
    }

    @Override
    public int getMaxVolume() {
        return mAudioManager.getStreamMaxVolume(mStreamType);
    }

    @Override
    public boolean isMute() {
        if (Build.VERSION.SDK_INT >= 23) {
            return mAudioManager.isStreamMute(mStreamType);
        } else {
            return mMute;
        }
    }
}
