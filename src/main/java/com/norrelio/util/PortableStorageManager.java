/*
 * Lists storage volumes as PortableStorageVolume records. On API 19 and later it calls hidden
 * StorageManager and StorageVolume methods that the static initializer finds by reflection. If
 * that yields nothing or throws, it scans /proc/mounts for mount points with a known storage
 * state. As a last resort it reports only the primary external storage directory. Each getInstance
 * call creates a new instance tied to the given context.
 */
package com.norrelio.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

public class PortableStorageManager {
    private static final Method StorageVolume_getPathFile;
    private static final Method StorageVolume_getDescription;
    private static final Method StorageVolume_isPrimary;
    private static final Method StorageVolume_isRemovable;
    private static final Method StorageVolume_isEmulated;
    private static final Method StorageManager_getVolumeList;

    /**
     * Returns null instead of throwing when the class is absent, so the static initializer still
     * completes.
     */
    private static Class getClass(String className) {
        Class cls = null;
        try {
            cls = Class.forName(className);
        } catch (Exception e) {

        }
        return cls;
    }

    /**
     * Returns null when cls is null or the method is missing. A later invoke on that null Method
     * throws NullPointerException, which getVolumeList catches.
     */
    private static Method getMethod(Class cls, String methodName, Class... parameterTypes) {
        Method m = null;
        try {
            m = cls.getMethod(methodName, parameterTypes);
        } catch (Exception e) {

        }
        return m;
    }

    // Hidden platform APIs, looked up by reflection
    static {
        StorageManager_getVolumeList = getMethod(StorageManager.class, "getVolumeList");
        Class StorageVolume = getClass("android.os.storage.StorageVolume");
        StorageVolume_getPathFile = getMethod(StorageVolume, "getPathFile");
        StorageVolume_getDescription = getMethod(StorageVolume, "getDescription", Context.class);
        StorageVolume_isPrimary = getMethod(StorageVolume, "isPrimary");
        StorageVolume_isRemovable = getMethod(StorageVolume, "isRemovable");
        StorageVolume_isEmulated = getMethod(StorageVolume, "isEmulated");
    }

    public static PortableStorageManager getInstance(Context context) {
        return new PortableStorageManager(context);
    }

    private final Context mContext;
    private final StorageManager mStorageManager;

    private PortableStorageManager(Context context) {
        mContext = context;
        mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
    }

    /**
     * Uses the first source that produces at least one volume. Exceptions are swallowed at every
     * stage, so the list may be empty but is never null.
     */
    public List<PortableStorageVolume> getVolumeList() {
        LinkedList<PortableStorageVolume> list = new LinkedList<PortableStorageVolume>();

        try {
            if (Build.VERSION.SDK_INT >= 19) {
                // The returned array is read through java.lang.reflect.Array because its element
                // type is not known at compile time. If a failure happens partway through, the
                // volumes already added stay in the list and the fallbacks are skipped.
                Object storageVolumes = StorageManager_getVolumeList.invoke(mStorageManager);
                for (int index = 0; index < Array.getLength(storageVolumes); ++index) {
                    Object storageVolume = Array.get(storageVolumes, index);
                    PortableStorageVolume vol = new PortableStorageVolume(
                            (File) StorageVolume_getPathFile.invoke(storageVolume),
                            (String) StorageVolume_getDescription.invoke(storageVolume, mContext),
                            (Boolean) StorageVolume_isPrimary.invoke(storageVolume),
                            (Boolean) StorageVolume_isRemovable.invoke(storageVolume),
                            (Boolean) StorageVolume_isEmulated.invoke(storageVolume));
                    list.addLast(vol);
                }
            }
        } catch (Exception e) {
        }

        // Fall back to scanning the mount table
        if (list.size() <= 0) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader("/proc/mounts"));
                String mount;
                while ((mount = reader.readLine()) != null) {
                    // A try around each line lets an unparsable line be skipped without ending the
                    // scan.
                    try {
                        // Splits at most twice on whitespace, so tokens[1] is the mount point;
                        // "/dev/block/x /mnt/media ext4 rw 0 0" gives "/mnt/media".
                        String[] tokens = mount.split("\\s", 3);
                        if (tokens.length >= 3) {
                            String mount_point = tokens[1];
                            if (mount_point.startsWith("/")) {
                                File path = new File(mount_point);
                                // Keeps only mount points whose storage state is known; below API
                                // 19 that means paths under the primary external storage
                                // directory.
                                if (!PortableEnvironment.getExternalStorageState(path).equals(Environment.MEDIA_UNKNOWN)) {
                                    // The description is the last path component, for example
                                    // "sdcard1" for "/storage/sdcard1".
                                    PortableStorageVolume vol = new PortableStorageVolume(path,
                                            path.getName(),
                                            PortableEnvironment.isExternalStoragePrimary(path),
                                            PortableEnvironment.isExternalStorageRemovable(path),
                                            PortableEnvironment.isExternalStorageEmulated(path));
                                    list.addLast(vol);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                    }
                }
            }

            // Runs only when both the reflection path and the mount scan produced nothing.
            if (list.size() <= 0) {
                try {
                    File path = Environment.getExternalStorageDirectory();
                    PortableStorageVolume vol = new PortableStorageVolume(path,
                            path.getName(),
                            PortableEnvironment.isExternalStoragePrimary(path),
                            PortableEnvironment.isExternalStorageRemovable(path),
                            PortableEnvironment.isExternalStorageEmulated(path));
                    list.addLast(vol);
                } catch (Exception e) {
                }
            }
        }

        return list;
    }

}
