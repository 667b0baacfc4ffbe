/*
 * Forwards every known raw orientation reading to all registered listeners, with no rounding and
 * no change filter. Listeners sit in a static list shared by every instance, and dispose clears it
 * for all of them.
 */
package jp.valmevia.cutoutcamera.camera.utility;

import android.content.Context;
import android.content.res.Configuration;
import android.view.OrientationEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports the device rotation to listeners,
 * offset by 90 degrees when the configuration is portrait.
 */
public class DetectRotation extends OrientationEventListener {

    static private List<DetectOrientationListener> callback = new ArrayList<>();
    private int configOrientation;

    static public interface DetectOrientationListener {
        void onDetectRotation(int rotation);
    }

    static public void addListener(DetectOrientationListener cb) {
        callback.add(cb);
    }

    static public void removeListener(DetectOrientationListener cb) {
        callback.remove(cb);
    }

    public DetectRotation(Context context) {
        super(context);
        configOrientation = context.getResources().getConfiguration().orientation;
    }

    public void init() {
        enable();
    }

    public void dispose() {
        disable();
        callback.clear();
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation!=ORIENTATION_UNKNOWN) {
            for (DetectOrientationListener cb : callback) {
                if (configOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Readings pass as orientation+90 with no wrap, so values run from 90 to 449;
                    // a reading of 300 arrives as 390.
                    cb.onDetectRotation(orientation+90);
                } else {
                    cb.onDetectRotation(orientation);
                }
            }
        }
    }
}
