/*
 * Shows a centered popup with a seek bar for picking a self-timer of 0 to maxTime seconds, and
 * opens it as soon as it is constructed. Drags by the user update the label and go straight to the
 * callback. On close, onDismiss tells the callback once and then clears it, so any later bar
 * events are ignored.
 */
package jp.valmevia.cutoutcamera.camera.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.valmevia.cutoutcamera.R;

public class PopupTimerConfig extends PopupOrientation implements SeekBar.OnSeekBarChangeListener {

    /**
     * Upper bound of the seek bar. A SeekBar starts at 0, so the selectable range is 0 to 30
     * seconds.
     */
    private static final int maxTime = 30; // seconds

    private CameraTimerCallback callback;

    public interface CameraTimerCallback {
        void onTimerConfigChange(int time);

        void onTimerConfigDismiss();
    }

    public PopupTimerConfig(int time, CameraTimerCallback callback, View anchor) {
        LayoutInflater inflater = (LayoutInflater) anchor.getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.camera_popup_timer_config, null);

        this.popup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        this.callback = callback;

        SeekBar seekTimer = (SeekBar) layout.findViewById(R.id.seekTimer);
        seekTimer.setMax(maxTime);
        // The progress is set before the listener is attached, so this starting value never
        // reaches onProgressChanged or the callback.
        seekTimer.setProgress(time);
        seekTimer.setOnSeekBarChangeListener(this);

        // Must come after popup is assigned above, because setText finds the label through the
        // popup's content view.
        setText(time);

        popup.setBackgroundDrawable(new ColorDrawable());
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        // With outside touch and focus enabled, a tap outside closes the popup, and the dismiss
        // listener then runs onDismiss.
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(this);
        popup.setFocusable(true);
        popup.showAtLocation(layout, Gravity.CENTER, 0, 0);
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        if (callback != null) {
            callback.onTimerConfigDismiss();
        }
        // Once the callback is null, a repeated dismissal stays silent and onProgressChanged stops
        // reporting.
        callback = null;
    }

    // ---------------------------------------------------------------------------------------------
    // Click Methods.
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        if (popup == null) {
            return;
        }
        if (callback == null) {
            return;
        }
        // b is the from-user flag, so only the user's drags relabel and report. For example,
        // dragging to 10 shows "10s" and passes 10.
        if (b) {
            setText(i);
            callback.onTimerConfigChange(i);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    // ---------------------------------------------------------------------------------------------
    // Internal Methods.
    // ---------------------------------------------------------------------------------------------

    private void setText(int time) {
        View layout = popup.getContentView();
        TextView textTimer = (TextView) layout.findViewById(R.id.textTimer);
        textTimer.setText(String.format("%ds", time));
    }
}
