/*
 * Overlay that draws a fixed crosshair through its centre and a level line that turns with the
 * device angle. While the view is attached, DetectRotation pushes angles to onDetectRotation,
 * which stores the angle and requests a redraw. onDraw then rebuilds the line from the stored
 * angle. The line takes the highlight colour whenever the angle is a whole multiple of 90.
 */
package jp.valmevia.cutoutcamera.camera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import jp.valmevia.cutoutcamera.R;
import jp.valmevia.cutoutcamera.camera.utility.DetectRotation;

/**
 * 傾けたら回転するグリッド。
 */
public class LevelGuide extends View implements DetectRotation.DetectOrientationListener {
    private Paint penGrid;
    private Paint penLeveler;
    private Paint penJust;
    /**
     * Last angle in degrees from DetectRotation; it starts at 0, which draws the level line
     * vertically.
     */
    private int degree;

    public LevelGuide(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        int colorGrid = ContextCompat.getColor(context, R.color.camera_levelGuideGrid);
        int colorLeveler = ContextCompat.getColor(context, R.color.camera_levelGuideLeveler);
        int colorJust = ContextCompat.getColor(context, R.color.camera_levelGuideJust);

        /**
         * 縦横グリッド用
         */
        penGrid = new Paint();
        penGrid.setStyle(Paint.Style.STROKE);
        penGrid.setColor(colorGrid);
        penGrid.setAntiAlias(true);
        // Stroke width 0 draws a one-pixel hairline whatever the canvas scale.
        penGrid.setStrokeWidth(0);

        /**
         * 回転検出用
         */
        penLeveler = new Paint();
        penLeveler.setStyle(Paint.Style.STROKE);
        penLeveler.setColor(colorLeveler);
        penLeveler.setAntiAlias(true);
        penLeveler.setStrokeWidth(2);

        /**
         * 水平の時の回転検出用
         */
        penJust = new Paint();
        penJust.setStyle(Paint.Style.STROKE);
        penJust.setColor(colorJust);
        penJust.setAntiAlias(true);
        penJust.setStrokeWidth(2);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        DetectRotation.addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        DetectRotation.removeListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // The integer division happens before the float conversion, so an odd width such as 301
        // gives a centre of 150.
        float centerX = width / 2;
        int centerY = height / 2;
        // With the radius at half the width, the line is about the view's width long at any angle
        // and spans it exactly when horizontal.
        float radius = centerX;

        canvas.drawLine(0, centerY, width, centerY, penGrid);
        canvas.drawLine(centerX, 0, centerX, height, penGrid);
        // 座標系を中心に移動
        canvas.translate(centerX, centerY);

        // Java's % keeps the sign, so -90, 0, 90 and 180 all select penJust.
        Paint pen = degree % 90 == 0 ? penJust: penLeveler;
        // Subtracting 90 turns the line a quarter turn. At degree 0, rad is -π/2, giving start (0,
        // radius) and end (0, -radius), a vertical line; at 90 the line is horizontal.
        float rad = (float) ((degree-90) * Math.PI / 180.0);
        float startX = radius * (float) Math.cos(rad);
        // The sine is negated because canvas y grows downward, so a positive angle lifts the right
        // end and turns the line counterclockwise on screen.
        float startY = radius * (float) -Math.sin(rad);
        float endX = -startX;
        float endY = -startY;

        canvas.drawLine(startX, startY, endX, endY, pen);
    }

    @Override
    public void onDetectRotation(int deg) {
        this.degree = deg;
        invalidate();
    }
}
