package jp.valmevia.cutoutcamera.camera.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;

import jp.valmevia.cutoutcamera.camera.utility.DetectOrientation;

/**
 * Same rotation as OrientationLayout, but without fill-after. When the animation ends, the angle
 * is applied to the child as its real rotation.
 */
public class OrientationTextLayout extends LinearLayout implements DetectOrientation.DetectOrientationListener, Animation.AnimationListener {
    private float prevDegree, currentDegree;

    public OrientationTextLayout(Context context, @Nullable AttributeSet attrs) {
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
        if (degree == 270f && prevDegree == 0f) {
            targetDegree = -90f;
        } else if (degree == 0f && prevDegree == 270f) {
            targetDegree = 360f;
        }
        RotateAnimation anim = new RotateAnimation(prevDegree, targetDegree, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(200);
        // No fill-after here, so the layout itself returns to 0 when the animation ends, and
        // onAnimationEnd passes the angle on to the child. The child goes back to 0 while the
        // layout turns from the child's last angle.
        anim.setAnimationListener(this);
        getChildAt(0).setRotation(0f);
        startAnimation(anim);

        prevDegree = degree;
        // This keeps the animation end angle, which may be -90 or 360, for onAnimationEnd.
        // prevDegree keeps the raw 0 to 270 value.
        currentDegree = targetDegree;
    }

    @Override
    public void onDetectOrientation(int deg) {

    }

    @Override
    public void onDetectOrientationConfiguration(int deg) {
        animation(deg);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // アニメーション終了後、子ビューの回転角を確定させる
        View child = getChildAt(0);
        // If a newer animation has already replaced this one, currentDegree holds the newer
        // target. Like animation(), this needs a child: getChildAt(0) with no child throws.
        child.setRotation(currentDegree);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
