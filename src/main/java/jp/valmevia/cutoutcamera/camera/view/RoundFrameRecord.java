package jp.valmevia.cutoutcamera.camera.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import jp.valmevia.cutoutcamera.R;

/**
 * Record button frame that switches the frame between the start colour and the stop colour.
 */
public class RoundFrameRecord extends RoundButtonFrame {
    private int color1, color2;

    public RoundFrameRecord(Context context, AttributeSet attrs) {
        super(context, attrs);

        color1 = ContextCompat.getColor(getContext(), R.color.camera_roundFrameStart);
        color2 = ContextCompat.getColor(getContext(), R.color.camera_roundFrameStop);
        this.setFrameColor(color1);
    }

    public void setStart() {
        setFrameColor(color1);
    }

    public void setStop() {
        setFrameColor(color2);
    }
}
