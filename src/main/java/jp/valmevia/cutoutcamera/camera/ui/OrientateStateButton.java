/*
 * On/off button that keeps OrientateButton's rotation but shows its state through alpha instead of
 * press dimming. The initial state comes from the "state" layout attribute with no namespace and
 * defaults to true. Each click flips the state, updates the alpha and reports the new value to the
 * callback if one is set.
 */
package jp.valmevia.cutoutcamera.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class OrientateStateButton extends OrientateButton implements View.OnClickListener {

    public interface Callback {
        void onClickOrientateState(View v, boolean on);
    }

    private Callback callback;
    /**
     * A separate flag from OrientateButton's private one, so the parent's setActive does not
     * change it or isActive.
     */
    private boolean active;

    public OrientateStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attrs is dereferenced here, so the view has to be built from a layout with attributes.
        this.active = attrs.getAttributeBooleanValue(null, "state", true);
        setState(active);
        setOnClickListener(this);
        // Removes the parent's touch dimming so that pressing cannot overwrite the alpha that
        // shows the state.
        setOnTouchListener(null); // 無効化
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    // ---------------------------------------------------------------------------------------------
    // Click Methods.
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        active = !active;
        setState(active);
        if (callback != null) {
            callback.onClickOrientateState(view, active);
        }
    }

    private void setState(boolean state) {
        if (state) {
            setAlpha(1f);
        } else {
            setAlpha(0.2f);
        }
    }

    public boolean isActive() {
        return active;
    }
}
