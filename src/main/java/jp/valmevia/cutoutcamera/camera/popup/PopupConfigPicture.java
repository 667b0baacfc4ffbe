/*
 * Adds a quality seek bar to the shared size popup for pictures. The constructor stores callback,
 * inflates the layout, sets the bar and its label from jpegQuality, then calls init and show in
 * that order. Each bar change updates the label and reports the quality.
 */
package jp.valmevia.cutoutcamera.camera.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import jp.valmevia.cutoutcamera.R;
import jp.valmevia.cutoutcamera.camera.callback.InterfaceImageConfig;
import jp.valmevia.cutoutcamera.camera.type.Size;

public class PopupConfigPicture extends PopupConfigImage
        implements SeekBar.OnSeekBarChangeListener
{
    public PopupConfigPicture(List<Size> pictureSize,int jpegQuality,InterfaceImageConfig callback,View anchor){
        // Stored before init and show so that selections made as soon as the popup appears reach
        // it.
        this.callback=callback;
        View view=((LayoutInflater)anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.camera_popup_config_picture,null);
        SeekBar seekBar=(SeekBar)view.findViewById(R.id.seekQuality);
        // The bar's 0-99 range maps to quality 1-100, so a quality of 85 sets progress 84.
        seekBar.setMax(99);
        seekBar.setProgress(jpegQuality-1);
        // The listener is attached after setProgress, so the initial value is not reported back as
        // a change.
        seekBar.setOnSeekBarChangeListener(this);
        TextView textView=(TextView)view.findViewById(R.id.textQuality);
        textView.setText(String.valueOf(jpegQuality));

        // init creates the window that show displays, so this order is required.
        init(view,pictureSize);
        show(anchor);
    }
    /* JPEG Quality */
    @Override
    public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser){
        // Does nothing once popup is null.
        if(popup!=null){
            View view=popup.getContentView();
            TextView textView=(TextView)view.findViewById(R.id.textQuality);
            int qualitySet=progress+1;//0-99->1-100
            textView.setText(String.valueOf(qualitySet));

            if(callback!=null) {
                callback.onImageQualitySelect(qualitySet);
            }
        }
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar){/* dummy */}
    @Override
    public void onStopTrackingTouch(SeekBar seekBar){/* dummy */}
}
