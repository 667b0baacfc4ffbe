/*
 * An integer preference shown as a seek bar with a text label, mapping bar positions to stored
 * values by value = progress * divide + min. Range, step and default position come from the XML
 * attributes min, max, progress and divide. onSetInitialValue loads or persists the starting
 * value, and both binding and dragging recompute value from progress, with every bar change
 * persisted at once.
 */
package jp.valmevia.cutoutcamera.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.valmevia.cutoutcamera.R;

@SuppressWarnings("unused")
public class PreferenceSeekBar extends Preference implements SeekBar.OnSeekBarChangeListener
{
    private int min;
    private int max;
    private int value;
    private int progress;
    /**
     * This is the step size and must be non-zero, because onSetInitialValue divides by it.
     */
    private int divide;

    public PreferenceSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        min = attrs.getAttributeIntValue(null, "min", 0);
        // max goes to SeekBar.setMax unchanged, so it counts steps, not values: with min 10,
        // divide 5 and max 20, the values run from 10 to 110.
        max = attrs.getAttributeIntValue(null, "max", 100);
        progress = attrs.getAttributeIntValue(null, "progress", 0);
        divide = attrs.getAttributeIntValue(null, "divide", 1);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index)
    {
        // The XML default is a stored value, not a bar position; the progress attribute is the
        // fallback when the default has no value.
        return typedArray.getInteger(index, progress);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
    {
        if (restorePersistedValue)
        {
            // Integer division snaps values between steps down: with min 10 and divide 5, a stored
            // 37 gives progress 5, which the bind turns back into 35.
            value = this.getPersistedInt(value);
            progress = (value - min) / divide;
        }
        else
        {
            // Default value is stored as-is and progress is computed from it by the same inverse,
            // so the bar shows the stored value.
            value = (int) defaultValue;
            progress = (value - min) / divide;
            this.persistInt(value);
        }
    }

    @Override
    protected void onBindView(View view)
    {
        SeekBar s = (SeekBar) view.findViewById(R.id.seekBar);
        TextView t = (TextView) view.findViewById(R.id.textProgress);
        int n;

        // This overwrites the value loaded in onSetInitialValue, so an off-step stored value is
        // replaced in memory but not persisted until the bar moves.
        value = n = progress * divide + min;

        s.setMax(max);
        s.setProgress(progress);
        // The listener is attached after setProgress, so binding does not call onProgressChanged
        // or persist anything.
        s.setOnSeekBarChangeListener(this);

        t.setText("" + n);

        super.onBindView(view);
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int _progress, boolean fromUser)
    {
        progress = _progress;

        // The label is found through the bar's parent, so seekBar and textProgress must share the
        // same direct parent in the layout.
        TextView t = (TextView) ((View) seekBar.getParent()).findViewById(R.id.textProgress);
        int n;

        value = n = progress * divide + min;

        t.setText("" + n);

        // The value is persisted on every change whatever fromUser says, so programmatic moves
        // after binding are stored too.
        persistInt(value);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }
}
