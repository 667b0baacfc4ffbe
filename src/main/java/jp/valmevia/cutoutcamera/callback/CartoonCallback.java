/*
 * Delivers a cartoon test result code and an edge bitmap, which may be null.
 */
package jp.valmevia.cutoutcamera.callback;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

public interface CartoonCallback {
    void onCartoonTest(int result);
    void onCartoonEdge(@Nullable Bitmap result);
}
