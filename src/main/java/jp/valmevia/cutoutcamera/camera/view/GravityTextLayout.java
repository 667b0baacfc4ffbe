/*
 * Layout that turns its first child to follow configuration-orientation changes from
 * DetectOrientation, and listens only while attached to a window. onDetectOrientationConfiguration
 * calls rotation(), which sets the child's rotation property at once instead of animating. The ccw
 * and axis XML attributes, read with no namespace, choose between two angle tables. animation()
 * holds the animated form of the default table, with a 200 ms linear turn around the child's
 * centre.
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
 * テキスト限定版
 */
public class GravityTextLayout extends FrameLayout implements DetectOrientation.DetectOrientationListener {
    private float prevDegree;
    private String axis;
    /**
     * axisRight is true only when the axis attribute is exactly "right"; together with ccw it
     * switches rotation() to its alternate table.
     */
    private boolean ccw;
    private boolean axisRight;

    public GravityTextLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // ccw defaults to false when the attribute is absent.
        ccw = attrs.getAttributeBooleanValue(null, "ccw", false);
        axis = attrs.getAttributeValue(null, "axis");
        if (axis != null && axis.equals("right")) {
            axisRight = true;
        }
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

    /**
     * Same mapping as the default table in rotation(). It animates from prevDegree and then folds
     * 360 to 0 and -180 to 180 before storing the result.
     */
    private void animation(float deg) {
        float targetDegree = deg;
        View target = getChildAt(0);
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

        RotateAnimation da = new RotateAnimation(prevDegree, targetDegree, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        da.setInterpolator(new LinearInterpolator());
        da.setDuration(200);
        da.setFillAfter(true);
        target.startAnimation(da);

        if (targetDegree == 360.0f) {
            targetDegree = 0.0f;
        }
        if (targetDegree == -180.0f) {
            targetDegree = 180.0f;
        }

        prevDegree = targetDegree;
    }

    private void rotation(float deg) {
        float targetDegree = deg;
        View target = getChildAt(0);

        // Alternate table, used only when both ccw and axis right are set. Here 90 and 180 rest at
        // 180, while 0, 270 and any other value rest at 0. The two wrap checks therefore give the
        // same result as the plain branches.
        if (ccw && axisRight) {
            if (deg == 270.0f && prevDegree == 0.0f) {
                targetDegree = 0.0f;
            } else if (deg == 0.0f && prevDegree == 180.0f) {
                targetDegree = 0.0f;
            } else if (deg == 0.0f) {
                targetDegree = 0.0f;
            } else if (deg == 90.0f) {
                targetDegree = 180.0f;
            } else if (deg == 180.0f) {
                targetDegree = 180.0f;
            } else {
                targetDegree = 0.0f;
            }
        } else {
            // Default table: 0 and 90 rest at 0, and 180 and other values rest at 180. The wrap
            // cases give -180 for 270 after 0 and 360 for 0 after 180, which setRotation draws the
            // same as 180 and 0.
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
        }

        target.setRotation(targetDegree);
        // Stored without folding, so after -180 or 360 the wrap checks against 0 and 180 fail on
        // the next call and the plain branches decide. For example, after 270 from 0, prevDegree
        // is -180, and a following 0 takes the plain 0 branch.
        prevDegree = targetDegree;
    }

    @Override
    public void onDetectOrientation(int deg) {

    }

    @Override
    public void onDetectOrientationConfiguration(int deg) {
        rotation(deg);
    }
}
