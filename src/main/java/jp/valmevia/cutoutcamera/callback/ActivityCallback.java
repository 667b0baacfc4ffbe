/*
 * Reports the outcome of a folder-access request: the granted tree URI or null, the requested
 * path, and whether it succeeded.
 */
package jp.valmevia.cutoutcamera.callback;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;

public interface ActivityCallback {
    void onActivityRequestExternalAccess(Context context, @Nullable Uri uri, String path, boolean grant);
}
