/*
 * A LinearLayout that slides itself in and out along one axis by its own measured size. Duration,
 * axis, direction and starting visibility come from unprefixed XML attributes. When the view is
 * attached it measures itself to get the hidden offset. show and hide then run a linear
 * TranslateAnimation between that offset and the rest position, recording the target state at
 * once. The layout listens for the animation's end and only then sets its visibility.
 */
package jp.valmevia.cutoutcamera.camera.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

public class SlideLayout extends LinearLayout implements Animation.AnimationListener {
    /**
     * Animation length in milliseconds; 250 unless the XML gives a "duration" attribute.
     */
    private int duration = 250;
    /**
     * The state the layout is heading to. It is set when an animation starts, not when it ends, so
     * toggle during a slide reverses toward the other state.
     */
    private boolean show;
    private boolean horizontal;
    private boolean decrease;

    /**
     * Offset in pixels from the laid-out position to the hidden position; zero until
     * onAttachedToWindow runs init.
     */
    private int moveX;
    private int moveY;

    public SlideLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // A null namespace means the attributes are written without any prefix, e.g.
        // duration="400" horizontal="true".
        duration = attrs.getAttributeIntValue(null, "duration", duration);
        horizontal = attrs.getAttributeBooleanValue(null, "horizontal", false);
        decrease = attrs.getAttributeBooleanValue(null, "decrease", false);
        show = attrs.getAttributeBooleanValue(null, "show", true);
        // Starting hidden only changes visibility; no animation runs.
        if (!show) setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        init();
    }

    private void init() {
        // An UNSPECIFIED spec with size 0 lets the layout report its natural size, ignoring the
        // parent's limits.
        int wh = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(wh, wh);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        if (horizontal) {
            // With decrease set, the hidden spot lies one full size toward positive coordinates.
            // Vertical example: measured height 120 with decrease false gives moveY = -120, so the
            // layout hides above its place.
            moveX = decrease ? w : -w;
            moveY = 0;
        } else {
            moveX = 0;
            moveY = decrease ? h : -h;
        }
    }

    public void show() {
        // Slides from the hidden offset back to the rest position at 0.
        TranslateAnimation translate = new TranslateAnimation(moveX, 0, moveY, 0);
        translate.setInterpolator(new LinearInterpolator());
        translate.setDuration(duration);
        translate.setAnimationListener(this);
        startAnimation(translate);
        show = true;
    }

    public void hide() {
        // Slides from rest to the hidden offset. Visibility turns INVISIBLE only in
        // onAnimationEnd.
        TranslateAnimation translate = new TranslateAnimation(0, moveX, 0, moveY);
        translate.setInterpolator(new LinearInterpolator());
        translate.setDuration(duration);
        translate.setAnimationListener(this);
        startAnimation(translate);
        show = false;
    }

    public void toggle() {
        if (show) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Hides only if currently shown, and returns whether it started a hide, so the caller can tell
     * if anything was closed.
     */
    public boolean cancel() {
        if (show) {
            hide();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Reads show as it is when the end fires, which is the most recently requested state.
        if (show) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.INVISIBLE);
        }
        // Detaches this listener from the finished animation object.
        animation.setAnimationListener(null);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
