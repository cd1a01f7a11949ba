// Stand-in for Crosswalk's XWalkView (org.xwalk.core), a Chromium web runtime that no registry
// serves. No renderer and no script engine stand behind it: load() asks the resource client for
// the page and keeps what it answers.
package org.xwalk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.Log;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XWalkView extends FrameLayout {
    private static final String TAG = "XWalkView";
    private static final Pattern TITLE_PATTERN = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE);

    private final XWalkSettings mSettings = new XWalkSettings();
    private final XWalkNavigationHistory mNavigationHistory = new XWalkNavigationHistory();
    private XWalkResourceClient mResourceClient = null;
    private XWalkUIClient mUIClient = null;
    private XWalkDownloadListener mDownloadListener = null;
    private String mUrl = null;
    private String mPage = null;

    public XWalkView(Context context) {
        super(context);
    }

    public void setResourceClient(XWalkResourceClient client) {
        mResourceClient = client;
    }

    public void setUIClient(XWalkUIClient client) {
        mUIClient = client;
    }

    public XWalkResourceClient getResourceClient() {
        return mResourceClient;
    }

    public XWalkUIClient getUIClient() {
        return mUIClient;
    }

    public void setDownloadListener(XWalkDownloadListener listener) {
        mDownloadListener = listener;
    }

    public XWalkDownloadListener getDownloadListener() {
        return mDownloadListener;
    }

    public XWalkSettings getSettings() {
        return mSettings;
    }

    public XWalkNavigationHistory getNavigationHistory() {
        return mNavigationHistory;
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void pauseTimers() {
    }

    public void resumeTimers() {
    }

    public void onDestroy() {
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
    }

    /**
     * The page load: the resource client answers the GET request for the url, and the body of
     * that answer is the page. content is not used.
     */
    public void load(String url, String content) {
        if (mUIClient != null) mUIClient.onPageLoadStarted(this, url);
        mUrl = url;
        mPage = null;
        final XWalkWebResourceResponse response = mResourceClient == null ? null
                : mResourceClient.shouldInterceptLoadRequest(this, new XWalkWebResourceRequest(Uri.parse(url), "GET"));
        if (response != null) {
            if (response.getData() != null) {
                try (InputStream in = response.getData()) {
                    mPage = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                } catch (IOException ex) {
                    Log.e(TAG, "load " + url, ex);
                }
            }
            final Matcher title = mPage == null ? null : TITLE_PATTERN.matcher(mPage);
            Log.i(TAG, "load " + url + ": " + response.getStatusCode() + " " + response.getReasonPhrase()
                    + (title != null && title.find() ? ", title \"" + title.group(1) + "\"" : ""));
        }
        if (mUIClient != null) mUIClient.onPageLoadStopped(this, url, XWalkUIClient.LoadStatus.FINISHED);
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * The text of the page now loaded, or null when the answer had no body.
     */
    public String getPage() {
        return mPage;
    }

    public void captureBitmapAsync(XWalkGetBitmapCallback callback) {
        Bitmap bitmap = null;
        if (getWidth() > 0 && getHeight() > 0) {
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            draw(new Canvas(bitmap));
        }
        callback.onFinishGetBitmap(bitmap, 0);
    }
}
