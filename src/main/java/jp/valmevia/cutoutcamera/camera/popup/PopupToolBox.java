/*
 * Shows a centered frame-rate popup whose seek bar works in whole fps, while FpsRange and the
 * callback use values scaled by 1000. The bar's progress is an offset from fpsMin. Each progress
 * change rewrites the label and sends the callback a min, max and value. A rate listed in
 * fpsRange.range is sent as a fixed min = max pair; any other rate is sent with the variable span.
 * Dismissal only clears the callback and sends no notice.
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

import java.util.List;

import jp.valmevia.cutoutcamera.R;
import jp.valmevia.cutoutcamera.camera.type.FpsRange;

public class PopupToolBox extends PopupOrientation implements SeekBar.OnSeekBarChangeListener {

    public interface Callback {
        /**
         * All three arguments are in thousandths of fps. value is the chosen rate, and min/max are
         * the range to request for it.
         */
        void onImageFpsSelect(int min, int max, int value);
    }

    private Callback callback;
    private FpsRange fpsRange;
    private int fpsMin;
    private int fpsMax;

    public PopupToolBox(FpsRange fpsRange, int fps, Callback callback, View anchor) {
        LayoutInflater inflater = (LayoutInflater) anchor.getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.camera_popup_toolbox, null);
        this.callback = callback;

        // Rounds to whole fps. For example, 29970 becomes 29.97, which rounds to 30.
        fps = Math.round((float) fps / 1000);
        this.fpsRange = fpsRange;
        this.fpsMin = Math.round((float) fpsRange.min / 1000);
        this.fpsMax = Math.round((float) fpsRange.max / 1000);

        SeekBar seekFrameRate = (SeekBar) layout.findViewById(R.id.seekFrameRate);
        // The bar covers only the span between the bounds. For example, min 15000 and max 30000
        // give 15 to 30 fps, a max of 15, and a starting rate of 24 fps at progress 9.
        seekFrameRate.setMax(fpsMax - fpsMin);
        seekFrameRate.setProgress(fps - fpsMin);
        // Progress is set before the listener is attached, so the initial value triggers no
        // callback.
        seekFrameRate.setOnSeekBarChangeListener(this);

        TextView textFrameRate = (TextView) layout.findViewById(R.id.textFrameRate);
        textFrameRate.setText(fps + " fps");

        popup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable());
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(this);
        popup.setFocusable(true);
        popup.showAtLocation(layout, Gravity.CENTER, 0, 0);
        initOrientation(layout);
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        // Once the callback is null, onProgressChanged still updates the label but no longer
        // reports.
        callback = null;
    }


    // ---------------------------------------------------------------------------------------------
    // Listener Methods.
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        if (popup == null) {
            return;
        }

        View layout = popup.getContentView();
        final TextView textFrameRate = (TextView) layout.findViewById(R.id.textFrameRate);

        // Turns the offset back into fps. For example, progress 9 with fpsMin 15 gives 24.
        i += fpsMin;
        textFrameRate.setText(i + " fps");

        if (callback != null) {

            // convert frame rate.
            i *= 1000;

            // set frame rate target.
            // a fixed rate uses min=max, otherwise the variable range.

            List<Integer> range = fpsRange.range;
            int min;
            int max;
            // Continuing the example, 24000 in the fixed list gives (24000, 24000, 24000). If it
            // is not listed, the call gets (15000, 30000, 24000).
            if (range.contains(i)) {
                min = i;
                max = i;

            } else {
                min = fpsRange.min;
                max = fpsRange.max;
            }

            // callback.
            callback.onImageFpsSelect(min, max, i);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
