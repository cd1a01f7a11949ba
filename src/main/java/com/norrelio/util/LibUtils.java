/*
 * Copies a jar from the app's assets into a private app directory and loads it with a
 * DexClassLoader whose parent is the system class loader. Optimized code goes to the code cache
 * directory, or to the cache directory below API 21. The method is synchronized, so two calls
 * never copy files at the same time.
 */
package com.norrelio.util;

import android.content.Context;
import android.os.Build;

import dalvik.system.DexClassLoader;

import java.io.File;

public class LibUtils {
    private static final String TAG = "LibUtils";

    public static synchronized ClassLoader createClassLoaderForAssetJar(Context context, String assetJarPath) throws Exception {
        File codeCacheDir = (Build.VERSION.SDK_INT < 21 ? context.getCacheDir() : context.getCodeCacheDir());
        File targetRoot = context.getDir("assetJars", Context.MODE_PRIVATE);
        File targetFile = new File(targetRoot, assetJarPath);
        String targetPath = targetFile.getPath();
        targetFile.getParentFile().mkdirs();
        FileUtils.copyAssetToFile(context.getAssets(), assetJarPath, targetPath);
        return new DexClassLoader(targetPath, codeCacheDir.getPath(), null, ClassLoader.getSystemClassLoader());
    }
}
