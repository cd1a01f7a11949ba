/*
 * Copies Android assets or streams into files, guesses a file name for a download, and writes a
 * string to a file. copyAssetsToDir walks an asset directory recursively and sends each file
 * through copyInputStreamToFile. That method rewrites only the part of the target that differs
 * from the incoming bytes. The File-typed overloads forward to the String-path versions.
 */
package com.norrelio.util;

import android.content.res.AssetManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * Reads the stream chunk by chunk and compares each chunk with the same range of the existing
     * file for as long as they match. At the first difference it truncates the file at the matched
     * offset and writes the rest. Example: if the first two 16384-byte reads match and the third
     * differs, offset is 32768, the file is cut to 32768 bytes, and writing starts there.
     */
    public static void copyInputStreamToFile(InputStream in, String filePath) throws Exception {
        RandomAccessFile out = new RandomAccessFile(filePath, "rw");
        try {
            byte[] in_buf = new byte[16384];
            byte[] out_buf = new byte[in_buf.length];
            boolean write = false;
            long offset = 0;
            for (int in_len; (in_len = in.read(in_buf)) > 0; ) {
                // Checked once per chunk, so interrupting the thread cancels a long copy; the
                // finally block still closes the file.
                if (Thread.interrupted())
                    throw new InterruptedException();
                // Skip the leading part that already matches the existing file content
                if (!write) {
                    int out_len = out.read(out_buf, 0, in_len);
                    // A short or empty read from the file, for example at its end, never equals
                    // the stream chunk, so it switches the copy to writing.
                    if (out_len > 0 && ByteBuffer.wrap(in_buf, 0, in_len).equals(ByteBuffer.wrap(out_buf, 0, out_len))) {
                        offset += in_len;
                        continue;
                    }
                    // The failed comparison read has moved the file pointer forward, so it is
                    // moved back to offset before writing. setLength then drops the old tail.
                    out.seek(offset);
                    out.setLength(offset);
                    write = true;
                }
                out.write(in_buf, 0, in_len);
                offset += in_len;
            }
            // Trims leftover bytes when every chunk matched but the old file was longer; an empty
            // stream truncates the file to zero length.
            if (out.length() != offset)
                out.setLength(offset);
        } finally {
            out.close();
        }
    }

    public static void copyAssetToFile(AssetManager assetManager, String assetFilePath, String filePath) throws Exception {
        InputStream in = assetManager.open(assetFilePath);
        try {
            copyInputStreamToFile(in, filePath);
        } finally {
            in.close();
        }
    }

    /**
     * Entries that open as streams are copied as files after their parent directory is created. An
     * entry that throws FileNotFoundException when opened is treated as a directory and copied
     * recursively into the matching subpath.
     */
    public static void copyAssetsToDir(AssetManager assetManager, String assetDirPath, String dirPath) throws Exception {
        for (String relPath : assetManager.list(assetDirPath)) {
            String assetFilePath = new File(assetDirPath, relPath).getPath();
            File file = new File(dirPath, relPath);
            String filePath = file.getPath();
            InputStream in;
            try {
                in = assetManager.open(assetFilePath);
            } catch (FileNotFoundException e) {
                FileUtils.copyAssetsToDir(assetManager, assetFilePath, filePath);
                continue;
            }
            try {
                File subdir = file.getParentFile();
                if (!subdir.exists())
                    subdir.mkdirs();
                FileUtils.copyInputStreamToFile(in, filePath);
            } finally {
                in.close();
            }
        }
    }

    public static void copyAssetToFile(AssetManager assetManager, String assetFilePath, File filePath) throws Exception {
        FileUtils.copyAssetToFile(assetManager, assetFilePath, filePath.getPath());
    }

    public static void copyAssetsToDir(AssetManager assetManager, String assetDirPath, File dirPath) throws Exception {
        FileUtils.copyAssetsToDir(assetManager, assetDirPath, dirPath.getPath());
    }

    /**
     * Keeps the name from URLUtil.guessFileName when it has a dot at index 2 or later; otherwise
     * it appends the extension that MimeTypeMap gives for mimetype, if there is one. Example:
     * "a.txt" has its dot at index 1, so it is treated as having no extension. A trailing dot
     * yields an empty extension, so nothing is appended.
     */
    public static String guessFileName(String url, String contentDisposition, String mimetype) {
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
        int extensionIndex = fileName.lastIndexOf(".");
        String extension = null;
        if (extensionIndex > 1 && extensionIndex < fileName.length())
            extension = fileName.substring(extensionIndex + 1);
        if (extension == null) {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype);
            if (extension != null)
                fileName += "." + extension;
        }
        return fileName;
    }

    /**
     * Writes value as UTF-8 and replaces any existing content. Returns false only when opening or
     * writing throws an IOException; a failure on close is ignored.
     */
    public static boolean writeFile(String path, String value) {
        boolean result = true;
        OutputStream outStream = null;
        try {
            outStream = new FileOutputStream(path);
            outStream.write(value.getBytes("UTF-8"));
        } catch (IOException e) {
            result = false;
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }
}
