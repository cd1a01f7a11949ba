/*
 * Progress dialog that searches mounted removable storage for a license package file and dismisses
 * itself when one is found. onStart fills a queue with volumes already mounted, registers a
 * receiver that appends newly mounted paths, and starts a worker thread. The worker takes mount
 * points off the queue, waits on it when it is empty, and stops at the first volume holding
 * exactly one .pkg file. mMountPoints also serves as the lock and wait/notify monitor for the
 * queue, mResult and mHasStarted.
 */
package com.norrelio.mockingbird;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;

import com.norrelio.util.PortableStorageManager;
import com.norrelio.util.PortableStorageVolume;

import java.io.File;
import java.io.FileFilter;
import java.util.LinkedList;

public class LicensePickerDialog extends ProgressDialog
{
    private static final String TAG = "LicensePickerDialog";
    private static final boolean DEBUG = BuildConfig.DEBUG;

    /**
     * Created on the constructing thread, so the dismiss and message updates posted here run on
     * that thread's looper.
     */
    private Handler mHandler = new Handler();
    private Uri mResult = null;
    private Thread mThread = null;
    private LinkedList<File> mMountPoints = new LinkedList<File>();
    private boolean mHasStarted = false;

    private BroadcastReceiver mMediaMountedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            onMediaMounted(intent);
        }
    };

    public LicensePickerDialog(Context context) { super(context); }
    public LicensePickerDialog(Context context, int theme) { super(context, theme); }

    /**
     * Read under the same lock the worker uses to set it. It stays null until a single package is
     * found, and each start resets it.
     */
    public Uri getResult()
    {
        synchronized(mMountPoints)
        {
            return mResult;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Context context = getContext();
        synchronized(mMountPoints)
        {
            mResult = null;
            mMountPoints.clear();

            //只检查已挂载的可携式存储装置，不检查内建存储装置。

            PortableStorageManager psm = PortableStorageManager.getInstance(context);
            for(PortableStorageVolume vol : psm.getVolumeList())
            {
                // Only removable volumes in the MEDIA_MOUNTED state are queued, so read-only
                // mounts are skipped.
                if(vol.isRemovable() && vol.getState().equals(Environment.MEDIA_MOUNTED)) mMountPoints.addLast(vol.getPathFile());
            }

            IntentFilter mediaMounted = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            // Media-mounted broadcasts carry a file: URI of the mount path, so without this data
            // scheme the filter would match none of them.
            mediaMounted.addDataScheme(ContentResolver.SCHEME_FILE);
            context.registerReceiver(mMediaMountedReceiver, mediaMounted);
            // Set under the lock before the thread starts, so the worker's loop condition is true
            // on its first check.
            mHasStarted = true;
        }

        setMessage(context.getString(R.string.scanning_for_license_package));

        mThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                threadProc();
            }
        });
        mThread.start();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        Context context = getContext();
        synchronized(mMountPoints)
        {
            mMountPoints.clear();
            // The worker cannot leave wait() until this block releases the lock, and by then
            // mHasStarted is false, so its loop ends.
            mMountPoints.notifyAll();
            context.unregisterReceiver(mMediaMountedReceiver);
            mHasStarted = false;
        }
    }

    private void onMediaMounted(Intent intent)
    {
        synchronized(mMountPoints)
        {
            // Broadcasts arriving after onStop are ignored, and a path still waiting in the queue
            // is not added twice.
            if(mHasStarted)
            {
                try
                {
                    File mountPoint = new File(intent.getData().getPath());
                    if(!mMountPoints.contains(mountPoint))
                    {
                        mMountPoints.addLast(mountPoint);
                        mMountPoints.notifyAll();
                    }
                }
                catch(Exception ex)
                {
                }
            }
        }
    }

    private void threadProc()
    {
        try
        {
            Context context = getContext();

            FileFilter filter = new FileFilter()
            {
                @Override
                public boolean accept(File pathname)
                {
                    try
                    {
                        if(pathname.isFile())
                        {
                            String fileName = pathname.getName();
                            int extensionIndex = fileName.lastIndexOf(".");
                            // Requiring an index above 1 means at least two characters before the
                            // dot: "ab.pkg" passes, but "a.pkg" and ".pkg" do not. The match
                            // ignores case, so "AB.PKG" passes.
                            if(extensionIndex > 1 && extensionIndex < fileName.length())
                            {
                                String extension = fileName.substring(extensionIndex + 1);
                                return extension.equalsIgnoreCase("pkg");
                            }
                        }
                    }
                    catch(Exception ex)
                    {
                    }

                    return false;
                }
            };

            while(mHasStarted)
            {
                File mountPoint = null;

                synchronized(mMountPoints)
                {
                    if(mMountPoints.size() > 0)
                    {
                        mountPoint = mMountPoints.pollFirst();
                    }
                    else
                    {
                        mMountPoints.wait();
                        continue;
                    }
                }

                try
                {
                    // A volume with no match is dropped and the next mount point is taken. With
                    // more than one candidate, the user is warned and that volume is dropped too.
                    // If the directory cannot be listed, the exception is swallowed and the volume
                    // is skipped.
                    File[] pkgFiles = mountPoint.listFiles(filter);
                    if(pkgFiles.length == 1)
                    {
                        synchronized(mMountPoints)
                        {
                            mResult = Uri.fromFile(pkgFiles[0]);
                            // The break leaves both the synchronized block and the while loop.
                            break;
                        }
                    }
                    else if(pkgFiles.length > 1)
                    {
                        setMessageInThreadProc(context.getString(R.string.multiple_license_package_warning));
                    }
                }
                catch(Exception ex)
                {
                }
            }
        }
        catch(Exception ex)
        {
        }

        // Reached after a package is found, after onStop, or when wait() is interrupted. The
        // dismiss is posted to the dialog's handler thread.
        try
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    LicensePickerDialog.this.dismiss();
                }
            });
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * Dialog views are updated on the handler's thread, so the worker posts the text change there
     * instead of setting it directly.
     */
    private void setMessageInThreadProc(final String message)
    {
        try
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    LicensePickerDialog.this.setMessage(message);
                }
            });
        }
        catch(Exception ex)
        {
        }
    }
}
