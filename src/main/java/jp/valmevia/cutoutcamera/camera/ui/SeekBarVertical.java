/*
 * Seek bar that is measured, drawn and touched vertically, with its maximum at the top.
 * Measurement and size changes are passed to the horizontal SeekBar with width and height swapped.
 * Drawing rotates the canvas and paints its own track, filled part and round thumb. Touch sets
 * progress directly from the y position. Layout sizes are in dp: 16 of padding at each end, a 6
 * radius thumb, and a filled bar reaching 2 on each side of the center line.
 */
package jp.valmevia.cutoutcamera.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;

import jp.valmevia.cutoutcamera.R;

public class SeekBarVertical extends AppCompatSeekBar {

    private float progressWidth;
    private float padding;
    private float radius;
    private Paint penThumb = new Paint();
    private Paint penBar = new Paint();

    public SeekBarVertical(Context context, AttributeSet attrs) {
        super(context, attrs);
        final float density = getResources().getDisplayMetrics().density;
        this.padding = 16 * density;
        this.radius = 6 * density;
        this.progressWidth = 2 * density;

        int colorThumb = ContextCompat.getColor(context, R.color.colorAccent);
        int colorBase = ContextCompat.getColor(context, android.R.color.background_light);

        // バー部分の描画設定
        penBar.setAntiAlias(true);
        penBar.setStyle(Paint.Style.FILL);
        penBar.setColor(colorBase);

        // ノブ部分の描画設定
        penThumb.setAntiAlias(true);
        penThumb.setStyle(Paint.Style.FILL);
        penThumb.setColor(colorThumb);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        // 引数を入れ替えることでwidthとheightを入れ替え
        super.onSizeChanged(height, width, oldh, oldw);
    }

    // 高さにwidth、幅にheightを渡すことでwidthとheightを入れ替え
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The horizontal SeekBar measures its length from the height spec. Swapping its result
        // back makes the view tall and narrow.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    // 描画
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // 90度回転
        canvas.rotate(-90);
        // After rotating by -90 and shifting by the height, canvas x runs from the bottom of the
        // view up to its top and canvas y runs across its width. drawBar can then draw as if the
        // bar were horizontal.
        canvas.translate(-getHeight(), 0);
        drawBar(canvas);
    }

    private void drawBar(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        // The track runs along the view's height. For example, with density 2 and height 400,
        // padding is 32 and the track is 336.
        float trackLength = height - (padding * 2);
        float base = width / 2;

        // Filled end and thumb center in canvas x. Continuing the example, progress 15 of 30 gives
        // 0.5 × 336 + 32 = 200, which is the vertical middle of the view.
        float progress = (getProgress() / (float) getMax()) * trackLength + padding;
        canvas.drawLine(padding, base, padding + trackLength, base, penBar);
        RectF left = new RectF(padding, base - progressWidth, progress, base + progressWidth);
        canvas.drawRect(left, penThumb);
        canvas.drawCircle(progress, base, radius, penThumb);
    }

    // つまみのドラッグを可能にする
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // Since y grows downward, the top gives max and the bottom gives 0. For
                    // example, max 30, height 300 and y 100 give 30 - 10 = 20.
                    setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                    onSizeChanged(getWidth(), getHeight(), 0, 0);
                    break;
            }
            // Returning true while enabled keeps the following move and up events of the gesture
            // coming here. A disabled bar returns false and ignores touches.
            return true;
        }
        return false;
    }

}
