/*
 * Feeds each touch event to both a pinch-scale detector and a tap detector. It forwards pinch
 * begin, progress and end with the detector's scale factor, plus single taps, to one listener.
 * Scrolls, flings and long presses are ignored.
 */
package jp.valmevia.cutoutcamera.camera.utility;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * ピンチ操作等によるスケール操作の検知
 */
public class ScaleDetection implements ScaleGestureDetector.OnScaleGestureListener
        , GestureDetector.OnGestureListener{

    public interface OnDetectionListener {
        void onScaleBegin(float scale);
        void onScale(float scale);
        void onScaleEnd(float scale);
        void onTapUp(MotionEvent event);
    }

    private ScaleGestureDetector scale;
    private GestureDetector gesture;
    private OnDetectionListener callback;

    public ScaleDetection(Context context, OnDetectionListener cb) {
        scale = new ScaleGestureDetector(context, this);
        gesture = new GestureDetector(context, this);
        callback = cb;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector's result is discarded; the return value reflects only the tap
        // detector.
        scale.onTouchEvent(event);
        return gesture.onTouchEvent(event);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        callback.onScale(detector.getScaleFactor());
        // Returning false keeps the detector from resetting its baseline, so each reported factor
        // is relative to the span at onScaleBegin. For example, fingers spread from 200 to 300
        // pixels report 1.5, not the last step's change.
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        callback.onScaleBegin(detector.getScaleFactor());
        // Returning true is required for the detector to continue the gesture and deliver onScale
        // and onScaleEnd.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        callback.onScaleEnd(detector.getScaleFactor());
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // The detector still tracks the tap internally, but the down is reported as unconsumed, so
        // onTouchEvent returns false for it.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        callback.onTapUp(e);
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
