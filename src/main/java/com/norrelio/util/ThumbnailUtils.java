package com.norrelio.util;

import android.graphics.Bitmap;

/**
 * Thumbnails of image and video files, from the platform. kind is MINI_KIND (1) or MICRO_KIND (3).
 */
public class ThumbnailUtils {
    public static Bitmap createImageThumbnail(String filePath, int kind) {
        return android.media.ThumbnailUtils.createImageThumbnail(filePath, kind);
    }

    public static Bitmap createVideoThumbnail(String filePath, int kind) {
        return android.media.ThumbnailUtils.createVideoThumbnail(filePath, kind);
    }
}
