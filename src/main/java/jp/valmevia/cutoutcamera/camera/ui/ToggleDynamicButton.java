/*
 * Image button that cycles through drawable ids supplied at runtime through attachIcon. Each click
 * moves to the next id, wrapping to the first, then shows that drawable and passes the resource
 * id, not the index, to the listener. The listener is dropped on detach. attachIcon has to run
 * before the first click, because performClick reads the icon array it creates.
 */
package jp.valmevia.cutoutcamera.camera.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class ToggleDynamicButton extends AppCompatImageButton {

    private OnToggleDynamicListener callback;

    private int[] icon;
    private int counter;
    private int count;

    public interface OnToggleDynamicListener {
        void onClickToggleDynamic(View v, int current);
    }

    public void setOnToggleListener(OnToggleDynamicListener listener) {
        this.callback = listener;
    }

    public ToggleDynamicButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With MATRIX scaling the drawable is drawn through the image matrix instead of being
        // fitted to the button.
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.callback = null;
    }

    /**
     * Copies the ids into an array and shows the one at startIndex. If startIndex is past the end,
     * no image is set; for example, 3 ids and startIndex 5 leave the icon unchanged until a click
     * wraps to 0.
     */
    public void attachIcon(List<Integer> id, int startIndex) {
        this.counter = startIndex;
        this.count = id.size();
        this.icon = new int[count];
        for (int i = 0; i < count; i++) {
            icon[i] = id.get(i);
        }

        if (icon.length > counter) {
            changeImage(icon[counter]);
        }
    }

    private void changeImage(int id) {
        Context context = getContext();
        Drawable drawable = ContextCompat.getDrawable(context, id);
        setImageDrawable(drawable);
    }

    // ---------------------------------------------------------------------------------------------
    // Click Methods.
    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean performClick() {
        // Wraps at the end. For example, with 3 icons, counter 2 becomes 3, which resets to 0.
        counter++;
        if (counter >= count) {
            counter = 0;
        }
        changeImage(icon[counter]);
        if (callback != null) {
            // The listener's current is the drawable resource id now shown, not its position.
            callback.onClickToggleDynamic(this, icon[counter]);
        }
        return super.performClick();
    }
}
