/*
 * Layout that turns its first child around the child's centre to follow configuration-orientation
 * changes from DetectOrientation. It listens only while attached to a window, and only
 * onDetectOrientationConfiguration acts. animation() maps each reported angle to a resting angle
 * of 0 or 180. It then runs a two-second linear rotation from the previous resting angle and holds
 * the end angle.
 */
package jp.valmevia.cutoutcamera.camera.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;

import jp.valmevia.cutoutcamera.camera.utility.DetectOrientation;

/**
 * 全体を回転させるレイアウト。
 */
public class GravityLayout extends FrameLayout implements DetectOrientation.DetectOrientationListener {
    /**
     * Resting angle after the last animation; it starts at 0 and is always folded to 0 or 180, so
     * it can start the next animation.
     */
    private float prevDegree;

    public GravityLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        DetectOrientation.addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        DetectOrientation.removeListener(this);
    }

    private void animation(float deg) {
        float targetDegree = deg;
        View target = getChildAt(0);
        // The two wrap cases choose the direction of the half turn. Previous 0 with 270 reported
        // animates 0 to -180 instead of 0 to 180. Previous 180 with 0 reported animates 180 to 360
        // instead of back to 0.
        if (deg == 270.0f && prevDegree == 0.0f) {
            targetDegree = -180.0f;
        } else if (deg == 0.0f && prevDegree == 180.0f) {
            targetDegree = 360.0f;
        } else if (deg == 0.0f) {
            targetDegree = 0.0f;
        } else if (deg == 90.0f) {
            targetDegree = 0.0f;
        } else if (deg == 180.0f) {
            targetDegree = 180.0f;
        } else {
            targetDegree = 180.0f;
        }

        // Pivots at half the child's width and height. Fill-after is needed because the animation
        // leaves the child's rotation property unchanged.
        RotateAnimation da = new RotateAnimation(prevDegree, targetDegree, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        da.setInterpolator(new LinearInterpolator());
        da.setDuration(2000);
        da.setFillAfter(true);
        target.startAnimation(da);

        // Folds 360 to 0 and -180 to 180; each pair draws the same, and the next wrap checks
        // compare against 0 and 180.
        if (targetDegree == 360.0f) {
            targetDegree = 0.0f;
        }
        if (targetDegree == -180.0f) {
            targetDegree = 180.0f;
        }

        prevDegree = targetDegree;
    }

    @Override
    public void onDetectOrientation(int deg) {

    }

    @Override
    public void onDetectOrientationConfiguration(int deg) {
        animation(deg);
    }
}
