/*
 * Answers three questions about a path, its storage state, whether it is removable and whether it
 * is emulated, across API levels. It uses the per-path Environment calls where they exist. On
 * older levels it uses the primary-storage calls, and only when the path lies under the primary
 * external storage directory.
 */
package com.norrelio.util;

import android.os.Build;
import android.os.Environment;

import java.io.File;

public class PortableEnvironment {
    /**
     * Below API 19, paths outside primary storage report MEDIA_UNKNOWN, and PortableStorageManager
     * uses that value to drop mount points.
     */
    public static String getExternalStorageState(File path) {
        String state;
        if (Build.VERSION.SDK_INT >= 21)
            state = Environment.getExternalStorageState(path);
        else if (Build.VERSION.SDK_INT >= 19)
            state = Environment.getStorageState(path);
        else if (isExternalStoragePrimary(path))
            state = Environment.getExternalStorageState();
        else
            state = Environment.MEDIA_UNKNOWN;
        return state;
    }

    /**
     * A string prefix test with no separator boundary, so a primary directory of /sdcard also
     * matches /sdcard2.
     */
    public static boolean isExternalStoragePrimary(File path) {
        return path.getPath().startsWith(Environment.getExternalStorageDirectory().getPath());
    }

    /**
     * Below API 21, paths outside primary storage report false, and every path reports false below
     * API 9.
     */
    public static boolean isExternalStorageRemovable(File path) {
        boolean removable;
        if (Build.VERSION.SDK_INT >= 21)
            removable = Environment.isExternalStorageRemovable(path);
        else if (Build.VERSION.SDK_INT >= 9 && isExternalStoragePrimary(path))
            removable = Environment.isExternalStorageRemovable();
        else
            removable = false;
        return removable;
    }

    public static boolean isExternalStorageEmulated(File path) {
        boolean emulated;
        if (Build.VERSION.SDK_INT >= 21)
            emulated = Environment.isExternalStorageEmulated(path);
        else if (Build.VERSION.SDK_INT >= 11 && isExternalStoragePrimary(path))
            emulated = Environment.isExternalStorageEmulated();
        else
            emulated = false;
        return emulated;
    }

}
