/*
 * Draws a composition guide over the camera preview, chosen by an integer. 1 draws halves and
 * quarters, 2 thirds, 3 a phi grid, 4 to 7 a golden-ratio rectangle and spiral in four mirrorings,
 * and any other value draws nothing. The choice comes from a "grid" attribute with no namespace or
 * from select, which redraws, and size resizes the view through its layout params. onDraw wraps
 * each guide in save and restore so the translations, scales and rotations of the spiral helpers
 * do not carry into later draws.
 */
package jp.valmevia.cutoutcamera.camera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import jp.valmevia.cutoutcamera.R;
import jp.valmevia.cutoutcamera.camera.type.Size;

public class CameraGridView extends View {

    /**
     * Matches onDraw's cases 0 to 7, where 0 draws no guide.
     */
    public static final int TYPE_COUNT = 8;
    private static final float GOLDEN_RATIO = (float) ((1 + Math.sqrt(5)) / 2);
    /**
     * Width-0 hairline in the grid colour for straight guides; pen1 draws the spiral arcs 2 px
     * wide and pen2 the black rectangle and dividers.
     */
    private Paint pen = new Paint();
    private Paint pen1 = new Paint();
    private Paint pen2 = new Paint();
    private int select;

    public CameraGridView(Context context) {
        super(context);
        init();
    }

    //属性を使って定義するバージョン
    public CameraGridView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The attribute is read without a namespace and defaults to 0, which draws nothing.
        select = attrs.getAttributeIntValue(null, "grid", 0);
        init();
    }

    private void init() {
        int color = ContextCompat.getColor(getContext(), R.color.camera_grid);
        pen.setColor(color);
        pen.setStyle(Paint.Style.STROKE);
        pen.setAntiAlias(true);
        pen1.setColor(color);
        pen1.setStyle(Paint.Style.STROKE);
        pen1.setAntiAlias(true);
        pen1.setStrokeWidth(2);
        pen2.setColor(Color.BLACK);
        pen2.setStyle(Paint.Style.STROKE);
        pen2.setAntiAlias(true);
    }

    public void select(int type) {
        select = type;
        invalidate();
    }

    public void size(Size size) {
        // Needs layout params already present, which the view has once it is in a parent.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = size.width;
        params.height = size.height;
        setLayoutParams(params);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        switch (select) {
            default:
                break;
            case 1:
                cross(canvas);
                break;
            case 2:
                threeDivide(canvas);
                break;
            case 3:
                phiGrid(canvas);
                break;
            case 4:
                goldenSpiral1(canvas);
                break;
            case 5:
                goldenSpiral2(canvas);
                break;
            case 6:
                goldenSpiral3(canvas);
                break;
            case 7:
                goldenSpiral4(canvas);
                break;
        }
        canvas.restore();
    }

    /**
     * For 1000×800 the vertical lines fall at x = 250, 500, 750 and the horizontal ones at y =
     * 200, 400, 600; integer division drops remainders.
     */
    private void cross(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        int ox = w / 2;
        int oy = h / 2;

        canvas.translate(ox, oy);
        canvas.drawLine(-ox, 0, ox, 0, pen);
        canvas.drawLine(0, -oy, 0, oy, pen);

        canvas.drawLine(-ox, h / 4, ox, h / 4, pen);
        canvas.drawLine(-ox, -h / 4, ox, -h / 4, pen);
        canvas.drawLine(w / 4, -oy, w / 4, oy, pen);
        canvas.drawLine(-w / 4, -oy, -w / 4, oy, pen);
    }

    private void threeDivide(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        float ox = w / 3f;
        float oy = h / 3f;

        canvas.drawLine(0, oy, w, oy, pen);
        canvas.drawLine(0, oy * 2, w, oy * 2, pen);
        canvas.drawLine(ox, 0, ox, h, pen);
        canvas.drawLine(ox * 2, 0, ox * 2, h, pen);
    }

    /**
     * 1/2.618 ≈ 0.382 and 0.382 × 0.618 ≈ 0.236, so the lines sit near 38.2% and 61.8% of each
     * side, e.g. x ≈ 382 and 618 for a width of 1000.
     */
    private void phiGrid(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        float ox1 = w / 2.618f;
        float oy1 = h / 2.618f;
        float ox2 = ox1 + (w / 2.618f) * 0.618f;
        float oy2 = oy1 + (h / 2.618f) * 0.618f;

        canvas.drawLine(0, oy1, w, oy1, pen);
        canvas.drawLine(0, oy2, w, oy2, pen);
        canvas.drawLine(ox1, 0, ox1, h, pen);
        canvas.drawLine(ox2, 0, ox2, h, pen);
    }

    /**
     * Each variant mirrors about the view centre before drawing: 1 flips vertically, 3
     * horizontally, 4 both, and 2 draws unmirrored.
     */
    private void goldenSpiral1(Canvas canvas) {
        canvas.scale(1f, -1f, getWidth() / 2, getHeight() / 2);
        goldenSpiral(canvas);
    }

    private void goldenSpiral2(Canvas canvas) {
        goldenSpiral(canvas);
    }

    private void goldenSpiral3(Canvas canvas) {
        canvas.scale(-1f, 1f, getWidth() / 2, getHeight() / 2);
        goldenSpiral(canvas);
    }

    private void goldenSpiral4(Canvas canvas) {
        canvas.scale(-1f, -1f, getWidth() / 2, getHeight() / 2);
        goldenSpiral(canvas);
    }

    private void goldenSpiral(Canvas canvas) {
        float r;
        float phi = GOLDEN_RATIO;
        float h = getHeight();
        float w = getWidth();
        // The rectangle is h·phi wide and h tall. When the view is wider it is centred; otherwise
        // r is zero or negative and the shift puts its right edge on the view's right edge, e.g.
        // w=1000, h=800 gives a 1294.4-wide rectangle starting at x ≈ −294.4.
        if (w > h * phi) {
            r = w - (h * phi);
            canvas.translate(r / 2, 0);
        } else {
            r = w - (h * phi);
            canvas.translate(r, 0);
        }

        canvas.drawRect(0, 0, h * phi, h, pen2);
        //最初の1つに続けて描く弧の数
        int arcs = 8;

        r = h;
        r = spiral(canvas, r);
        while (arcs > 0) {
            // (phi−1)·phi = 1, so moving by the new r·phi shifts by the previous radius to the end
            // of the arc just drawn, before a quarter turn sets up the next, smaller arc.
            canvas.translate(0, r * phi);
            canvas.rotate(-90);
            r = spiral(canvas, r);
            arcs--;
        }
    }

    /**
     * Moves the origin r along x to the arc's centre and draws a black divider of length r. The
     * quarter arc runs from the old origin to the divider's end, and the method returns r times
     * about 0.618.
     */
    private float spiral(Canvas canvas, float r) {
        canvas.translate(r, 0);
        // The circle's bounds are centred on the translated origin.
        RectF outerRect = new RectF(-r, -r, r, r);
        canvas.drawLine(0, 0, 0, r, pen2);
        canvas.drawArc(outerRect, 180, -90, false, pen1);
        return (GOLDEN_RATIO - 1) * r;
    }
}
