/*
 * Linear layout that rotates itself around its centre to follow configuration-orientation changes
 * from DetectOrientation, listening only while attached to a window. Each configuration callback
 * runs a 200 ms linear rotation from the last reported angle to the new one and holds the end
 * angle. onDetectOrientation does nothing.
 */
package jp.valmevia.cutoutcamera.camera.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;

import jp.valmevia.cutoutcamera.camera.utility.DetectOrientation;

public class OrientationLayout extends LinearLayout implements DetectOrientation.DetectOrientationListener {
    /**
     * Last reported angle, stored as received rather than as the animation target; it is the start
     * of the next animation.
     */
    private float prevDegree;

    public OrientationLayout(Context context, @Nullable AttributeSet attrs) {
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

    private void animation(float degree) {
        float targetDegree = degree;
        // The wrap cases keep the turn to a quarter. 0 then 270 animates 0 to -90 instead of three
        // quarters forward. 270 then 0 animates 270 to 360 instead of back through 180.
        if (degree == 270f && prevDegree == 0f) {
            targetDegree = -90f;
        } else if (degree == 0f && prevDegree == 270f) {
            targetDegree = 360f;
        }
        RotateAnimation anim = new RotateAnimation(prevDegree, targetDegree, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(200);
        anim.setFillAfter(true);
        startAnimation(anim);

        // Storing degree rather than targetDegree keeps later starts in the range 0 to 270. After
        // the 0 to -90 case, the next start is 270, which draws the same as -90.
        prevDegree = degree;
    }

    @Override
    public void onDetectOrientation(int deg) {

    }

    @Override
    public void onDetectOrientationConfiguration(int deg) {
        animation(deg);
    }
}
