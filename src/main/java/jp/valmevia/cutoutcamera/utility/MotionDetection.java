/*
 * Wraps a GestureDetector so that its owner only hears about taps and long presses. The owner
 * forwards each MotionEvent to onTouchEvent, which notes the time of ACTION_DOWN before handing
 * the event to the detector. The detector then calls back into this listener, and a tap is passed
 * on only when more than 100 ms have passed since that down.
 */
package jp.valmevia.cutoutcamera.utility;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class MotionDetection implements GestureDetector.OnGestureListener {
    private GestureDetector gesture = null;
    private long time;

    protected OnDetectionListener callback = null;

    public interface OnDetectionListener {
        void onMotionTapUp(MotionEvent e);
        void onMotionLongPress(MotionEvent e);
    }

    public MotionDetection(Context context, OnDetectionListener callback) {
        gesture = new GestureDetector(context, this);
        this.callback = callback;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        callback = null;
        gesture = null;
    }

    public boolean onTouchEvent(MotionEvent e)
    {
        // The down time is kept here because onSingleTapUp receives only the up event.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            time = e.getEventTime();
        }

        return gesture.onTouchEvent(e);

    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true makes the detector report the down as handled, which a View needs in
        // order to keep receiving the rest of the gesture.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        long timediff = e.getEventTime() - time;

        // For example, a down at 5000 ms and an up at 5080 ms give 80, so that tap is swallowed.
        // Either way true is returned.
        if(timediff > 100) {
            callback.onMotionTapUp(e);
            return true;
        }

        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        callback.onMotionLongPress(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }
}
