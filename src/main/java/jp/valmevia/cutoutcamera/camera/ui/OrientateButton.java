/*
 * Image button that rotates its icon to follow the orientation reported by DetectOrientation and
 * dims while pressed. It registers as a listener only while attached to a window. On attach it
 * animates straight to the current orientation. After that, it turns only on
 * configuration-orientation events and ignores raw orientation events. prevDegree carries each
 * rotation's end angle into the next one, so every animation starts where the last one stopped.
 */
package jp.valmevia.cutoutcamera.camera.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import jp.valmevia.cutoutcamera.camera.utility.DetectOrientation;

public class OrientateButton extends AppCompatImageButton implements
        DetectOrientation.DetectOrientationListener, View.OnTouchListener {

    /**
     * Start angle for the first animation, before any orientation is known.
     */
    private float prevDegree = 270;
    /**
     * While false, touches leave the alpha alone, so the button stays at the dimmed 0.2 set by
     * setActive(false).
     */
    private boolean active = true;

    public OrientateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        DetectOrientation.addListener(this);
        int current = DetectOrientation.getOrientation();
        // Sets the icon's angle as soon as the button appears, without waiting for the next
        // orientation event.
        rotateAnimation(current);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering stops orientation callbacks from reaching a view that is no longer on
        // screen.
        DetectOrientation.removeListener(this);
        super.onDetachedFromWindow();
    }

    // ---------------------------------------------------------------------------------------------
    // ユーザー操作のモーション検出
    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // タッチ開始時のアニメーション
                if (active) {
                    setAlpha(0.2f);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE: {
                if (active) {
                    setAlpha(1f);
                }
                break;
            }
        }
        return false; // onClickも実行したい
    }

    public void setActive(boolean b) {
        if (b) {
            setAlpha(1f);
        } else {
            setAlpha(0.2f);
        }
        active = b;
    }

    // ---------------------------------------------------------------------------------------------
    // 方向検出
    // ---------------------------------------------------------------------------------------------

    private void rotateAnimation(float currentDegree) {
        float toDegree = currentDegree;

        // -270 and 90 look the same, so going between 0 and -270 is remapped to a 90-degree turn
        // instead of a 270-degree swing. For example, 0 to -270 animates 0 to 90, and -270 to 0
        // animates -270 to -360.
        if (toDegree == -270f && prevDegree == 0f) {
            toDegree = 90f;
        } else if (toDegree == 0f && prevDegree == -270f) {
            toDegree = -360f;
        }

        // Mirror case for positive angles. For example, 0 to 270 animates 0 to -90, and 270 to 0
        // animates 270 to 360.
        if (toDegree == 270f && prevDegree == 0f) {
            toDegree = -90f;
        } else if (toDegree == 0f && prevDegree == 270f) {
            toDegree = 360f;
        }

        RotateAnimation rotateAnimation = new RotateAnimation(
                prevDegree, toDegree,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(200);
        // Keeps the final angle after the 200 ms animation ends; without it the icon would snap
        // back unrotated.
        rotateAnimation.setFillAfter(true);
        startAnimation(rotateAnimation);
        // Stores the requested angle, not the remapped one. This works because both show the same
        // orientation, and the next remapping checks the requested values.
        prevDegree = currentDegree;
    }

    @Override
    public void onDetectOrientation(int degrees) {

    }

    @Override
    public void onDetectOrientationConfiguration(int degrees) {
        rotateAnimation(degrees);
    }
}
