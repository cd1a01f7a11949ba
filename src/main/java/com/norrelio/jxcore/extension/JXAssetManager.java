/*
 * Exposes the app's bundled assets to callers as a read-only file system, through static
 * synchronous calls that return JSON strings or raw bytes. initialize must run first, because
 * every other method reads the application context it stores. statAllSync scans the installed
 * package archive in one pass and builds a flat map from asset-relative path to a stat-like
 * record, adding a directory record for every ancestor it meets. existsSync, readDirSync and
 * readFileSync each handle one path through the platform AssetManager.
 */
package com.norrelio.jxcore.extension;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;

import com.norrelio.jxcore.JXCoreContext;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * A bridge to expose and implement APT in synchronous type
 */
@SuppressLint("JavascriptInterface")
public class JXAssetManager
{

    private static final String TAG = "JXAssetManager";

    /**
     * Shared by every method here and set only by initialize; any call made before initialize
     * dereferences null.
     */
    private static JXCoreContext gContext = null;

    /**
     * Synchronized on the class object, so concurrent initializations replace the context one at a
     * time.
     */
    public synchronized static void initialize( final JXCoreContext context )
    {
        gContext = context;
    }

    /**
     * Keys are paths relative to the assets folder, with "" standing for the assets root. Each
     * value holds size, a POSIX-style mode (0040755 for a directory, 0100644 for a regular file),
     * ino and time. An exception during the scan ends it, and whatever was collected so far is
     * returned.
     */
    public static String statAllSync() throws Exception
    {
        final JSONObject result = new JSONObject();
        ZipFile zipFile = null;
        try
        {
            // Incremented once per record added, so each record gets a distinct number in
            // insertion order.
            int ino = 0x40000000; // I hope this won't conflict with normal inode
            // Reading the package archive directly yields every asset entry in one enumeration
            // instead of listing folder by folder.
            zipFile = new ZipFile(gContext.getContext().getApplicationInfo().sourceDir);
            for( final Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements(); )
            {
                final ZipEntry entry = e.nextElement();
                String name = entry.getName();
                if( !name.startsWith("assets/") )
                    continue;
                // Strips the 7-character "assets/" prefix, so "assets/www/index.html" becomes
                // "www/index.html"; the bare "assets/" entry becomes empty and is skipped.
                name = name.substring(7);
                if( name.isEmpty() )
                    continue;
                // The first record stored for a path wins, including a directory record
                // synthesized earlier as a parent.
                if( result.has(name) )
                    continue;
                if( entry.isDirectory() )
                    result.put(name, new JSONObject().put("size", 0).put("mode", 0040755/*dir*/).put("ino", ino++).put("time", entry.getTime()));
                else
                    result.put(name, new JSONObject().put("size", entry.getSize()).put("mode", 0100644/*file*/).put("ino", ino++).put("time", entry.getTime()));
                // Walks up the parents and adds a directory record for each one not yet present.
                // For example, "www/js/app.js" adds "www/js", then "www", then the root "". The
                // walk stops at the first parent already present, so each ancestor is added once
                // and carries the time of the entry that first reached it.
                while( true )
                {
                    final int i = name.lastIndexOf('/');
                    // A name with no slash, or with its only slash at index 0, steps straight to
                    // the root "".
                    if( i > 0 )
                        name = name.substring(0, i);
                    else
                        name = "";
                    if( result.has(name) )
                        break;
                    result.put(name, new JSONObject().put("size", 0).put("mode", 0040755/*dir*/).put("ino", ino++).put("time", entry.getTime()));
                    // The root is the last level, so the walk ends once it has been added.
                    if( name.isEmpty() )
                        break;
                }
            }
        }
        catch( Exception ex )
        {
        }
        finally
        {
            try
            {
                if( zipFile != null )
                    zipFile.close();
            }
            catch( Exception ex )
            {
            }
        }
        return result.toString();
    }

    /*
     * stat
     */
    public static String existsSync( final String path ) throws Exception
    {
        // Returns null when path is null, or when it is neither an openable file nor a directory
        // with children. An empty directory therefore looks the same as a missing path.
        String result = null;
        if( path != null )
        {
            final AssetManager assetManager = gContext.getContext().getAssets();
            InputStream inputStream = null;
            try
            {
                // open succeeds only for files, so reaching the next lines means path names a
                // file.
                inputStream = assetManager.open(path);
                if( inputStream == null )
                    throw new FileNotFoundException(path);
                // The file size reported is whatever available() returns on the freshly opened
                // stream.
                result = new JSONObject().put("size", inputStream.available()).put("mode", /*file*/0100644).toString();
                return result;
            }
            catch( FileNotFoundException ex )
            {
                try
                {
                    // If it is a directory, assetManager.open() throws FileNotFoundException
                    final String[] assets = assetManager.list(path);
                    if( assets != null && assets.length > 0 )
                    {
                        // For a directory, size carries the number of immediate children rather
                        // than a byte count.
                        result = new JSONObject().put("size", assets.length).put("mode", /*dir*/0040755).toString();
                    }
                }
                catch( Exception xx )
                {

                }
            }
            catch( Exception ex )
            {

            }
            finally
            {
                try
                {
                    if( inputStream != null )
                        inputStream.close();
                }
                catch( Exception ex )
                {
                }
            }
        }
        return result;
    }

    public static String readDirSync( final String path ) throws Exception
    {
        // A null path is reported as FileNotFoundException, matching how a missing file is
        // signalled.
        if( path == null )
            throw new FileNotFoundException(path);
        final AssetManager assetManager = gContext.getContext().getAssets();
        final String[] assets = assetManager.list(path);
        if( assets == null )
            return null;
        // Gives the immediate child names as a JSON array, for example ["index.html","js"].
        return new JSONArray(assets).toString();
    }

    /**
     * Returns the whole asset as a byte array sized from available(). Open failures and the
     * unknown-length case propagate to the caller.
     */
    public static byte[] readFileSync( final String path ) throws Exception
    {
        if( path == null )
            throw new FileNotFoundException(path);

        final AssetManager assetManager = gContext.getContext().getAssets();

        InputStream in = null;
        try
        {
            in = assetManager.open(path);
            final long length = in.available();
            // An unknown length (-1) is reported as an exception. Otherwise the array is sized
            // from available() and filled by read() calls until it is full or the stream ends.
            if( length == -1 )
                throw new Exception("unknown length of " + path);

            // The array length equals the reported length, so a zero-length asset yields an empty
            // array.
            final byte[] contentData = new byte[length < 0 ? 0x100000/*1MiB*/: (int)length];
            // Repeats reads until the array is full or read returns 0 or -1. For a length of 5000,
            // one read might return 4096 and the next 904. If the stream ends early, the remaining
            // bytes stay zero.
            for( int offset = 0, count; offset < contentData.length && (count = in.read(contentData, offset, contentData.length - offset)) > 0; )
                offset += count;
            return contentData;
        }
        finally
        {
            // The stream is closed in every case, and a close failure does not mask the result or
            // the original exception.
            try
            {
                if( in != null )
                    in.close();
            }
            catch( Exception ex )
            {
            }
        }
    }

}
