/*
 * Layout that swings its first child a quarter turn about a point at one end when
 * DetectOrientation reports a configuration change; it listens only while attached to a window.
 * animation() gets a 200 ms linear RotateAnimation from pivot(), sized from the child's current
 * width and height, and starts it on the child. The ccw attribute flips the turn direction and
 * axis="right" moves the pivot; both are read once in the constructor.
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

public class PivotLayout extends FrameLayout implements DetectOrientation.DetectOrientationListener {
    private boolean ccw;
    private String axis;
    private boolean axisRight;

    public PivotLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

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
     * The pivot is in the child's own pixels. For example, a child 400 wide and 100 tall pivots at
     * (50, 50) with axis right and at (350, 50) otherwise. Before layout the size is 0, so the
     * pivot is (0, 0).
     */
    protected RotateAnimation pivot(View target, float deg) {
        final int w = target.getWidth();
        final int h = target.getHeight();

        /**
         * axis="right" のときは左端から高さの半分、
         * それ以外は右端から高さの半分の位置を回転中心にする。
         */
        int cx = axisRight ? (h/2): (w - h/2);
        int cy = h/2;

        int start;
        int end;
        // 0 and 180 swing back from 90 (or -90 with ccw) to 0. Every other angle, such as 90 or
        // 270, swings from 0 out to 90 or -90.
        if (deg == 0.0f || deg == 180.0f) {
            // 0度、180度のときは90度ずれた位置から元の位置へ戻す
            start = ccw ? -90: 90;
            end = 0;
        } else {
            start = 0;
            end = ccw ? -90: 90;
        }
        RotateAnimation ra = new RotateAnimation(start, end, cx, cy);
        ra.setInterpolator(new LinearInterpolator());
        ra.setDuration(200);
        // Fill-after keeps the final angle. The animation changes only drawing, so the child's
        // layout bounds stay unrotated.
        ra.setFillAfter(true);

        return ra;
    }

    protected void animation(int deg) {
        // Needs a child at index 0. The animation is rebuilt on each call, so it uses the child's
        // size at that moment.
        View target = getChildAt(0);
        RotateAnimation ra = pivot(target, deg);
        target.startAnimation(ra);
    }

    @Override
    public void onDetectOrientation(int deg) {

    }

    @Override
    public void onDetectOrientationConfiguration(int deg) {
        animation(deg);
    }
}
