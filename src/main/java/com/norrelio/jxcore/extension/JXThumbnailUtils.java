/*
 * Produces JPEG thumbnails as byte arrays and delivers them through
 * JXCoreBridge.callbackByteArray. createThumbnail first checks whether the path is an opaque
 * adapi:window URI, and if so hands the capture to the context's window-thumbnail routine. Any
 * other path is processed on a background HandlerThread set up by initialize, which must have run
 * first. createThumbnailSync does the file work: it tries an image thumbnail, falls back to a
 * video thumbnail when that yields nothing, and compresses the bitmap to JPEG at quality 90.
 */
package com.norrelio.jxcore.extension;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;

import com.norrelio.jxcore.JXCoreBridge;
import com.norrelio.jxcore.JXCoreContext;
import com.norrelio.util.ThumbnailUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

@SuppressLint("JavascriptInterface")
public class JXThumbnailUtils
{
    private static final String TAG = "JXThumbnailUtils";
    private static JXCoreContext gContext = null;
    private static Handler gHandler = null;
    private static HandlerThread gHandlerThread = null;

    /**
     * Starts the worker thread only once; later calls just replace the context.
     */
    public static synchronized void initialize(final JXCoreContext context)
    {
        gContext = context;
        if(gHandler == null)
        {
            gHandlerThread = new HandlerThread("JXThumbnailUtils");
            gHandlerThread.start();
            gHandler = new Handler(gHandlerThread.getLooper());
        }
    }

    /**
     * Encodes into an in-memory stream. Closing a ByteArrayOutputStream has no effect, so
     * toByteArray still returns the full JPEG afterwards.
     */
    private static byte[] bitmapToJpeg(Bitmap bitmap) throws Exception
    {
        byte[] jpeg = null;
        try
        {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
            outStream.close();
            jpeg = outStream.toByteArray();
        }
        catch(Exception ex)
        {
            throw ex;
        }
        return jpeg;
    }

    /**
     * Returns null instead of throwing when the helper yields no bitmap. createThumbnailSync takes
     * that null as the signal to try the video path.
     */
    private static byte[] createImageThumbnail(String filePath) throws Exception
    {
        byte[] jpeg = null;
        try
        {
            Bitmap bitmap = ThumbnailUtils.createImageThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
            if(bitmap != null)
            {
                jpeg = bitmapToJpeg(bitmap);
                // Recycling frees the pixel memory right away, since the JPEG bytes have already
                // been copied out.
                bitmap.recycle();
            }
        }
        catch(Exception ex)
        {
            throw ex;
        }
        return jpeg;
    }

    private static byte[] createVideoThumbnail(String filePath) throws Exception
    {
        byte[] jpeg = null;
        try
        {
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
            if(bitmap != null)
            {
                jpeg = bitmapToJpeg(bitmap);
                bitmap.recycle();
            }
        }
        catch(Exception ex)
        {
            throw ex;
        }
        return jpeg;
    }

    public static void createThumbnail(final String filePath, final long funct)
    {
        ///////////////////////////////////////////////////////////////////////////////////////////
        // Format: adapi:window#<window_id>
        try
        {
            Uri uri = Uri.parse(filePath);
            if("adapi".equals(uri.getScheme()) && uri.isOpaque() && "window".equals(uri.getSchemeSpecificPart()))
            {
                int id = 0;
                String frag = uri.getFragment();
                if(frag != null) try { id = Integer.parseInt(frag); } catch(Exception ex) { }

                // The context calls back with either an error or the bytes, and both are forwarded
                // to the bridge unchanged.
                gContext.captureWindowThumbnail(id, new JXCoreContext.GetByteArrayCallback() {
                    @Override
                    public void onFinishGetByteArray(Throwable tr, byte[] result) {
                        try
                        {
                            String s = (tr == null ? null : tr.toString());
                            JXCoreBridge.callbackByteArray(funct, s, result);
                        }
                        catch(Exception ex)
                        {
                            Log.e(TAG, "createThumbnail: callbackByteArray: " + ex.toString());
                        }
                    }
                });

                // Returning here keeps window requests off the file thread. Any exception while
                // parsing or dispatching is swallowed, and the path is then treated as a file.
                return;
            }
        }
        catch(Exception ex)
        {
        }
        ///////////////////////////////////////////////////////////////////////////////////////////

        gHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                byte[] out = null;
                String error = null;

                try
                {
                    out = createThumbnailSync(filePath);
                }
                catch(Exception ex)
                {
                    error = ex.toString();
                }

                try
                {
                    JXCoreBridge.callbackByteArray(funct, error, out);
                }
                catch(Exception ex)
                {
                    Log.e(TAG, "createThumbnail: callbackByteArray: " + ex.toString());
                }
            }
        });
    }

    /**
     * Blocking version that runs on the caller's thread. A path that is not a readable regular
     * file throws an IOException with no message. A readable file that neither helper can decode
     * returns null, which the async path sends as a null result with no error.
     */
    public static byte[] createThumbnailSync(String filePath) throws Exception
    {
        File file = new File(filePath);
        if(file.isFile() && file.canRead())
        {
            byte[] out = createImageThumbnail(filePath);
            if(out == null)
            {
                out = createVideoThumbnail(filePath);
            }
            return out;
        }
        throw new IOException();
    }
}
