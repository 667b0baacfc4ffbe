/*
 * Turns raw touch events into tap-up notifications. onTouchEvent feeds each event to a
 * GestureDetector that calls back into this object, which forwards only single taps to the
 * listener.
 */
package jp.valmevia.cutoutcamera.camera.utility;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class TapDetection extends GestureDetector.SimpleOnGestureListener {

    public interface OnDetectionListener {
        void onTapUp(MotionEvent e);
    }

    private GestureDetector gesture;
    protected OnDetectionListener callback;

    public TapDetection(Context context, OnDetectionListener cb) {
        gesture = new GestureDetector(context, this);
        callback = cb;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return gesture.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        callback.onTapUp(e);
        return true;
    }
}
