// Stand-in for Crosswalk's XWalkGetBitmapCallback (org.xwalk.core): see XWalkView.
package org.xwalk.core;

import android.graphics.Bitmap;

public abstract class XWalkGetBitmapCallback {
    public abstract void onFinishGetBitmap(Bitmap bitmap, int response);
}
