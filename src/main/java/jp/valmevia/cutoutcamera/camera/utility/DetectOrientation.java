/*
 * Rounds each device orientation reading to 0, 90, 180 or 270 degrees and notifies every listener
 * when the rounded value changes. Each listener gets both the degree and a value adjusted for the
 * configuration orientation. Listeners, the last degree, the landscape flag and that configuration
 * are static, so all instances share them. init starts sensing, and dispose stops it and clears
 * every listener.
 */
package jp.valmevia.cutoutcamera.camera.utility;

import android.content.Context;
import android.content.res.Configuration;
import android.view.OrientationEventListener;

import java.util.ArrayList;
import java.util.List;

import jp.valmevia.cutoutcamera.include.DEBUG;

public class DetectOrientation extends OrientationEventListener {

    static private List<DetectOrientationListener> callback = new ArrayList<>();
    /**
     * Starts at 180, so a first rounded reading of 180 notifies no one until flash runs or the
     * angle changes.
     */
    static private int prevDegree = 180;
    static private boolean landscape;
    /**
     * Overwritten by each constructor, so the newest instance's configuration governs every
     * notification.
     */
    private static int configOrientation;


    static public interface DetectOrientationListener {
        void onDetectOrientation(int or);
        void onDetectOrientationConfiguration(int or);
    }

    static public void addListener(DetectOrientationListener cb) {
        callback.add(cb);
        DEBUG.out(cb);
    }

    static public void removeListener(DetectOrientationListener cb) {
        callback.remove(cb);
    }

    public DetectOrientation(Context context) {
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

    public static int getOrientation() {
        return prevDegree;
    }

    public static boolean isLandscape() {
        return landscape;
    }

    /**
     * Re-sends the last degree to all listeners without waiting for a change.
     */
    public static void flash() {
        int degree = prevDegree;
        for (DetectOrientationListener cb : callback) {
            cb.onDetectOrientation(degree);
            if (configOrientation==Configuration.ORIENTATION_PORTRAIT) {
                cb.onDetectOrientationConfiguration(-degree);
            } else {
                cb.onDetectOrientationConfiguration(-degree+270);
            }
        }
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // Unknown (-1, the device lies flat) keeps the last orientation; exactly 0 and angles
        // above 315 fall through as 0.
        if (orientation == ORIENTATION_UNKNOWN) return;
        int degree = 0;
        if (orientation > 0 && orientation <= 45) {
            degree = 0;
        } else if (orientation > 45 && orientation <= 135) {
            degree = 90;
        } else if (orientation > 135 && orientation <= 225) {
            degree = 180;
        } else if (orientation > 225 && orientation <= 315) {
            degree = 270;
        }
        landscape = degree==90 || degree==270;

        if (degree!=prevDegree) {
            for (DetectOrientationListener cb : callback) {
                cb.onDetectOrientation(degree);
                // Portrait sends the negated degree, and any other configuration adds 270: degree
                // 90 gives -90 in portrait and 180 in landscape.
                if (configOrientation==Configuration.ORIENTATION_PORTRAIT) {
                    cb.onDetectOrientationConfiguration(-degree);
                } else {
                    cb.onDetectOrientationConfiguration(-degree+270);
                }
            }
            // Stored after the listeners run, so a listener calling getOrientation still sees the
            // previous degree.
            prevDegree = degree;
        }
    }
}
