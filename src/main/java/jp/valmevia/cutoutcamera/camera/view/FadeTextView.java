/*
 * Text view that fades out each time its text changes: setText restores full opacity and then
 * starts a two-second fade from opaque to transparent.
 */
package jp.valmevia.cutoutcamera.camera.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

public class FadeTextView extends AppCompatTextView {
    private final static long FADE_TIME = 2000;

    public FadeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        prepareAnimation();
    }

    private void prepareAnimation() {
        setAlpha(1.0f);
        AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
        alpha.setDuration(FADE_TIME);
        // Fill-after holds alpha at 0 after the fade, so the text stays hidden until the next
        // setText starts a new fade.
        alpha.setFillAfter(true);
        startAnimation(alpha);
    }
}
