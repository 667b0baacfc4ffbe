/*
 * Frame that draws white hairline ticks over the top half of its children. It draws divide ticks
 * at equal spacing starting at the left edge, plus one tick at the right edge. divide is read from
 * an XML attribute with no namespace (default 2), and setDivide can change it later and redraw.
 */
package jp.valmevia.cutoutcamera.camera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class GaugeView extends FrameLayout {
    private Paint pen = new Paint();
    private int divide;

    public GaugeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        pen.setColor(Color.WHITE);
        pen.setStyle(Paint.Style.STROKE);
        pen.setAntiAlias(true);
        pen.setStrokeWidth(0);

        divide = attrs.getAttributeIntValue(null, "divide", 2);
    }

    /**
     * 0 becomes 1 so the left-edge tick still draws; negative values are kept, and then only the
     * right-edge tick is drawn.
     */
    public void setDivide(int num) {
        if (num == 0) {
            num = 1;
        }
        this.divide = num;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The children draw first, so the ticks appear on top of them.
        super.dispatchDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        // After translating to the vertical centre, each tick runs from -centerY to 0, which is
        // the top half of the view.
        int centerY = height / 2;
        canvas.save();
        canvas.translate(0, centerY);

        int line = divide;
        // Example: width 300 and divide 3 give span 100 and ticks at x 0, 100 and 200. The
        // right-edge tick goes at 299, since x = width lies just past the last pixel.
        float span = (float) width / line;
        for (int i = 0; i < line; ++i) {
            canvas.drawLine(span * i, -centerY, span * i, 0, pen);
        }

        // 右側の線
        canvas.drawLine(width - 1, -centerY, width - 1, 0, pen);

        canvas.restore();
    }
}
