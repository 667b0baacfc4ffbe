/*
 * Capture button ring that adds a countdown arc driven by a background Timer. setTimerIndicator
 * starts a Timer that posts a tick every 100 ms to a Handler on the calling thread. Each tick
 * takes 100 ms off the remaining time and redraws; at zero the timer stops and
 * onCaptureTimerFinish is called. cancel() and detaching both stop the Timer, and only cancel()
 * reports onCaptureTimerCancel. dispatchDraw shows the remaining fraction as an arc that ends at
 * the top.
 */
package jp.valmevia.cutoutcamera.camera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import java.util.Timer;
import java.util.TimerTask;

import jp.valmevia.cutoutcamera.R;

/**
 * Round Frameに加えてタイマー起動時の進行プログレスバーを追加したもの。
 */
public class RoundFrameCapture extends RoundButtonFrame {
    private Handler handler;
    private Timer timer;
    /**
     * Both values are in milliseconds; the remaining time falls in 100 ms steps and is clamped to
     * 0 at the end.
     */
    private int timerInitial;
    private int timerProgress;
    private Paint pen;
    private TimerProgress callback;


    public RoundFrameCapture(Context context, AttributeSet attrs) {
        super(context, attrs);

        pen = new Paint();
        pen.setColor(ContextCompat.getColor(getContext(), R.color.camera_timerProgress));
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeWidth(10);
        pen.setAntiAlias(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching stops the Timer thread and drops the listener. Ticks already posted then find
        // a null timer, only clear the arc, and fire no callback.
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        handler = null;
        callback = null;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Nothing is drawn when idle, which also keeps a zero timerInitial from reaching the
        // division below.
        if (timerProgress == 0) {
            return;
        }

        int w = getWidth();
        int h = getHeight();
        // The 20 px inset, deeper than the ring's 12 px, keeps the arc inside the ring.
        float space = 20;
        float radius = w / 2f - space;

        // Example: 3000 ms total with 2000 left gives 240 degrees, drawn from 30 to 270. The arc
        // always ends at the top, and its start moves clockwise toward the top as time runs out.
        float drawAngle = 360f * timerProgress / timerInitial;
        float centerX = w / 2f;
        float centerY = h / 2f;

        // 座標系を中心に移動
        canvas.translate(centerX, centerY);
        canvas.drawArc(new RectF(-radius, -radius, radius, radius), 270f - drawAngle, drawAngle, false, pen);
        // 座標系を戻す
        canvas.translate(-centerX, -centerY);
    }

    /**
     * Restarting cancels any earlier Timer without calling onCaptureTimerCancel and resets both
     * counts to millisec. new Handler() binds to the calling thread's Looper, so every tick runs
     * on that thread.
     */
    public void setTimerIndicator(final int millisec, TimerProgress listener) {
        callback = listener;
        timerInitial = millisec;
        timerProgress = millisec;
        if (timer != null) {
            timer.cancel();
        }

        handler = new Handler();
        final Handler tickHandler = handler;
        timer = new Timer(false);
        // With delay 0 and period 100 the first tick runs at once, so a 3000 ms countdown reaches
        // 0 on its thirtieth tick, about 2.9 s after the start. A total that is not a multiple of
        // 100 goes below 0 and is clamped.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The Timer thread posts through its own reference, so cancel setting the field to
                // null cannot make this post throw.
                tickHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A tick posted before cancel() or a detach arrives with timer null and
                        // only clears the arc.
                        if (timer == null) {
                            timerProgress = 0;
                            invalidate();
                            return;
                        }
                        timerProgress -= 100;
                        invalidate();

                        if (timerProgress <= 0) {
                            // The Timer and its thread are stopped here, without the outer
                            // cancel(), so onCaptureTimerCancel is not invoked.
                            timer.cancel();
                            timerProgress = 0;
                            timer = null;
                            handler = null;

                            if (callback != null) {
                                callback.onCaptureTimerFinish();
                            }
                        }
                    }
                });
            }
        }, 0, 100);
    }

    /**
     * Calls onCaptureTimerCancel whenever a listener is set, even if no countdown is running. The
     * listener is kept after a finish, so a later cancel() still reaches it.
     */
    public void cancel() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        handler = null;
        timerProgress = 0;
        invalidate();

        if (callback != null) {
            callback.onCaptureTimerCancel();
        }
    }

    /**
     * True from setTimerIndicator until the countdown finishes, cancel() is called or the view is
     * detached.
     */
    public boolean isActive() {
        return timer != null;
    }

    public interface TimerProgress {
        void onCaptureTimerFinish();
        void onCaptureTimerCancel();
    }
}
