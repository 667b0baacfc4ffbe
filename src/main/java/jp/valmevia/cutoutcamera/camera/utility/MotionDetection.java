/*
 * Turns raw touch events into tap-up and long-press notifications. onTouchEvent feeds each event
 * to a GestureDetector that calls back into this object, which forwards only single taps and long
 * presses to the listener and ignores scrolls, flings and show-press.
 */
package jp.valmevia.cutoutcamera.camera.utility;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class MotionDetection implements GestureDetector.OnGestureListener {

    public interface OnDetectionListener {
        void onMotionTapUp(MotionEvent e);
        void onMotionLongPress(MotionEvent e);
    }

    private GestureDetector gesture;
    protected OnDetectionListener callback;

    public MotionDetection(Context context, OnDetectionListener cb) {
        gesture = new GestureDetector(context, this);
        callback = cb;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return gesture.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // Returning true for the down event lets onTouchEvent report the gesture as consumed. A
        // View that returns that value then keeps receiving the moves and the up needed to detect
        // a tap or long press.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        callback.onMotionTapUp(e);
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
        callback.onMotionLongPress(motionEvent);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
