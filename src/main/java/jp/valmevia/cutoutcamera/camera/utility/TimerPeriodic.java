/*
 * Runs a callback periodically on the thread that built it. A Timer thread fires run, which posts
 * to a Handler, so the callback executes on that thread's Looper with the elapsed milliseconds.
 */
package jp.valmevia.cutoutcamera.camera.utility;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class TimerPeriodic extends TimerTask {

    public interface Callback {
        void onTimerPeriodic(int ms);
    }

    private Callback callback;
    private Handler handler;
    private int ms;
    private int period;

    public TimerPeriodic(Callback cb, int delay, int interval) {
        callback = cb;
        // new Handler() binds to the constructing thread's Looper, so the constructor must run on
        // a Looper thread such as the UI thread.
        handler = new Handler();

        period = interval;

        Timer t = new Timer();
        t.schedule(this, delay, period);
    }

    @Override
    public void run() {
        // cancel may clear the handler on the UI thread while this tick runs.
        Handler handler = this.handler;
        if (handler != null) handler.post(new Runnable() {

            @Override
            public void run() {
                if (callback != null) {
                    callback.onTimerPeriodic(ms);
                }
                // Counts after the callback, so with an interval of 100 the callback sees 0, 100,
                // 200 and so on.
                ms += period;
            }
        });
    }

    @Override
    public boolean cancel() {
        handler = null;
        callback = null;

        return super.cancel();
    }
}
