/*
 * Holds a fixed record of one storage volume: its path, its description, and flags for primary,
 * removable and emulated, as gathered by PortableStorageManager. Only the storage state is looked
 * up live, through PortableEnvironment, on each getState call.
 */
package com.norrelio.util;

import java.io.File;

public class PortableStorageVolume {
    private final File mPath;
    private final String mDescription;
    private final boolean mPrimary;
    private final boolean mRemovable;
    private final boolean mEmulated;

    public PortableStorageVolume(File path, String description, boolean primary, boolean removable, boolean emulated) {
        mPath = path;
        mDescription = description;
        mPrimary = primary;
        mRemovable = removable;
        mEmulated = emulated;
    }

    public File getPathFile() {
        return mPath;
    }

    public String getDescription() {
        return mDescription;
    }

    public boolean isPrimary() {
        return mPrimary;
    }

    public boolean isRemovable() {
        return mRemovable;
    }

    public boolean isEmulated() {
        return mEmulated;
    }

    public String getState() {
        return PortableEnvironment.getExternalStorageState(mPath);
    }
}
