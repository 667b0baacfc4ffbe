/*
 * Round recording button whose ring switches between a start colour, used from construction, and a
 * stop colour; setStart and setStop each pass one of them to setFrameColor, which stores it and
 * redraws.
 */
package jp.valmevia.cutoutcamera.camera.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import jp.valmevia.cutoutcamera.R;

public class RoundFrameRecord extends RoundButtonFrame {
    private int colorStart, colorStop;

    public RoundFrameRecord(Context context, AttributeSet attrs) {
        super(context, attrs);

        colorStart = ContextCompat.getColor(getContext(), R.color.camera_roundFrameStart);
        colorStop = ContextCompat.getColor(getContext(), R.color.camera_roundFrameStop);
        this.setFrameColor(colorStart);
    }

    public void setStart() {
        setFrameColor(colorStart);
    }

    public void setStop() {
        setFrameColor(colorStop);
    }
}
