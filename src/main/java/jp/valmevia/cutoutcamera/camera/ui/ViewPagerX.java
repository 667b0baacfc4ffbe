package jp.valmevia.cutoutcamera.camera.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that stops paging while more than one finger is down.
 */
public class ViewPagerX extends ViewPager {

    private boolean enable;

    public ViewPagerX(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.enable = true;
    }

    // Touch Process.

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touch handling is turned off or on by onInterceptTouchEvent.
        if (enable) {
            return super.onTouchEvent(ev);
        }
        return false;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int pointCount = ev.getPointerCount();

        // Multi-touch turns paging off until an event with one pointer arrives, so the flag holds
        // across calls.
        boolean intercepted = false;
        // Detect more one touch event.
        if (pointCount > 1) {
            // Touch finger is two or more.
            // Do not forward the event.
            this.enable = false;
        } else {
            // Touch finger is one or less.
            // Forward event.
            this.enable = true;
        }

        // return.
        if (enable) {
            try {
                // Pointer index errors from the parent during multi-touch are caught and the event
                // is not taken.
                intercepted = super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                // pointer index errors are ignored.
            }
        }

        return intercepted;
    }
}
