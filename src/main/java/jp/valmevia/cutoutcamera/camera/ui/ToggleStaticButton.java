/*
 * Image button that cycles through up to ten drawables declared in layout attributes icon0 to
 * icon9, with no namespace. Each click moves to the next icon, wrapping to the first, shows it and
 * passes its resource id to the listener. currentId reports the id shown for the current position.
 * reset goes back to the first icon silently, without telling the listener.
 */
package jp.valmevia.cutoutcamera.camera.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ToggleStaticButton extends AppCompatImageButton {

    private OnToggleStaticListener callback;

    private int[] icon;
    private int counter;
    private int count;

    public interface OnToggleStaticListener {
        void onClickToggleStatic(View v, int iconId);
    }

    public void setOnToggleListener(OnToggleStaticListener listener) {
        this.callback = listener;
    }

    public ToggleStaticButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            String key = String.format("icon%d", i);
            // Attributes that are missing or not resources give 0 and are skipped, so gaps close
            // up. For example, icon0 and icon2 alone give two icons, at positions 0 and 1.
            int attribute = attrs.getAttributeResourceValue(null, key, 0);
            if (attribute != 0) {
                list.add(attribute);
            }
        }

        // set parameters.
        icon = new int[list.size()];
        for (int i : list) {
            // count ends equal to the number of icons and is the wrap bound in performClick.
            icon[count++] = i;
        }

        // basically first is active.
    }

    private void changeImage(int id) {
        Context context = getContext();
        Drawable drawable = ContextCompat.getDrawable(context, id);
        setImageDrawable(drawable);
    }

    @Override
    public boolean performClick() {
        // For example, with 2 icons, counter 1 becomes 2, which resets to 0.
        counter++;
        if (counter >= count) {
            counter = 0;
        }
        changeImage(icon[counter]);
        if (callback != null) {
            callback.onClickToggleStatic(this, icon[counter]);
        }
        return super.performClick();
    }

    public int currentId() {
        return icon[counter];
    }

    /**
     * Shows the first icon without calling the listener.
     */
    public void reset() {
        counter = 0;
        changeImage(icon[counter]);
    }

}
