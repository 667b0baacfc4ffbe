/*
 * Frame that paints a ring and a background segment behind its children and tracks whether a touch
 * is held inside it. dispatchDraw draws the segment and ring in centred coordinates, then lets the
 * children draw on top. dispatchTouchEvent sets or clears the down flag and redraws. The ring uses
 * the frame colour normally, and the pressed colour while down or after setActive(false).
 */
package jp.valmevia.cutoutcamera.camera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import jp.valmevia.cutoutcamera.R;

/**
 * 円形の縁を描き、タッチ中は縁の色を変えるフレーム。
 */
public class RoundButtonFrame extends FrameLayout {
    private Paint penBack = new Paint();
    private Paint penFrame = new Paint();
    private Paint penDown = new Paint();
    private int frameColor;
    /**
     * While false, the ring uses the pressed colour regardless of touch state.
     */
    private boolean active = true;
    /**
     * True from a touch-down inside the visible area until the next up, cancel or outside action,
     * or until any event lands outside that area.
     */
    private boolean down;

    public RoundButtonFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Kept apart from penFrame so setFrameColor can change it; dispatchDraw copies it into
        // penFrame on every draw.
        frameColor = ContextCompat.getColor(getContext(), R.color.camera_roundFrame);

        // 背景
        penBack.setColor(ContextCompat.getColor(getContext(), R.color.camera_uiBackground));
        penBack.setStyle(Paint.Style.FILL);
        penBack.setAntiAlias(true);

        // 枠
        penFrame.setColor(frameColor);
        penFrame.setStyle(Paint.Style.STROKE);
        penFrame.setStrokeWidth(4);
        penFrame.setAntiAlias(true);

        // タッチ時の枠
        penDown.setColor(ContextCompat.getColor(getContext(), R.color.camera_captureDown));
        penDown.setStyle(Paint.Style.STROKE);
        penDown.setStrokeWidth(4);
        penDown.setAntiAlias(true);
    }

    public void setFrameColor(int color) {
        this.frameColor = color;
        invalidate();
    }

    public void setActive(boolean active) {
        this.active = active;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // The ring is inset 12 px from the left and right edges. The radius comes from the width
        // only, and the circle is centred vertically.
        float space = 12;
        float radius = w / 2f - space;

        /**
         * コンテンツ領域の左端が円のどの角度から始まるのかを求める。
         * 円の中心からコンテンツ左端までのX方向の距離を半径で割ると cos の値になるので、
         * acosで角度を求めて度数法にする。
         */
        double contentWidth = getResources().getDimension(R.dimen.camera_content_size);
        // Trace with width 200 and content size 150: radius 88, 200 - 150 - 12 = 38, 88 - 38 = 50,
        // and acos(50/88) is about 55.4 degrees. The filled arc, with useCenter false, spans about
        // 124.6 to 235.4 degrees on the left. Its chord lies at x = 50, the width minus the
        // content size.
        contentWidth = w - contentWidth - space;
        contentWidth = radius - contentWidth;
        double deg = Math.acos(contentWidth / radius);
        deg = Math.toDegrees(deg);

        float centerX = w / 2f;
        float centerY = h / 2f;
        penFrame.setColor(frameColor);
        Paint pen = down ? penDown : penFrame;
        // Inactive overrides pressed, so an inactive frame always shows penDown.
        pen = active ? pen : penDown;

        // 座標系を中心に移動
        canvas.translate(centerX, centerY);
        // 縁とえぐりの間は無処理の背景
        canvas.drawArc(new RectF(-radius, -radius, radius, radius), (float) (180 - deg), (float) (deg * 2), false, penBack);
        // 縁
        canvas.drawCircle(0, 0, radius, pen);
        // 座標系をもとに戻す
        canvas.translate(-centerX, -centerY);

        // Children draw after the translate is undone, so they appear over the ring in normal
        // coordinates.
        super.dispatchDraw(canvas);
    }


    /**
     * 表示範囲内のタッチで押下状態を切り替える。
     * 押下時は子の結果に関わらず処理済みとして返す。
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int act = ev.getActionMasked();
        boolean handled = true;

        // Screen coordinates are tested against the visible rectangle, so a touch counts only on
        // the visible part of this view.
        float x = ev.getRawX();
        float y = ev.getRawY();
        Rect r = new Rect();
        getGlobalVisibleRect(r);
        // A touch outside clears the pressed look and passes the event on, returning whatever the
        // children return.
        if (!r.contains((int)x, (int)y)) {
            down = false;
            invalidate();
            handled = super.dispatchTouchEvent(ev);
            return handled;
        }

        switch (act) {
            case MotionEvent.ACTION_DOWN:
                down = true;
                invalidate();
                // The child result is ignored and true is returned, so this view remains the
                // target for the rest of the gesture even if no child takes the down.
                super.dispatchTouchEvent(ev);
                return handled;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                down = false;
                invalidate();
                break;
        }

        // Moves and other actions inside, plus up and cancel after the flag is cleared, reach the
        // children here.
        handled = super.dispatchTouchEvent(ev);
        return handled;
    }
}
