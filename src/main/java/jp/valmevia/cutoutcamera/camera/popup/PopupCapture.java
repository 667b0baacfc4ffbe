/*
 * Shows a bitmap full screen on black in a focusable popup. It closes on a touch of the image, on
 * the back key or an outside touch, or when run is invoked. On dismissal it detaches the bitmap
 * from the image view and drops the window.
 */
package jp.valmevia.cutoutcamera.camera.popup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import jp.valmevia.cutoutcamera.R;

public class PopupCapture
        implements View.OnTouchListener, PopupWindow.OnDismissListener,Runnable
{
    private PopupWindow popup;

    public PopupCapture(View view,final Bitmap bmp){
        Context context=view.getContext();
        final ImageView image=new ImageView(context);
        image.setImageBitmap(bmp);
        image.setOnTouchListener(this);
        PopupWindow window=new PopupWindow(image,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        this.popup=window;
        // A background drawable, together with focus and outside touch, lets the back key and
        // outside taps dismiss the window.
        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        window.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        window.setOutsideTouchable(true);
        window.setOnDismissListener(this);
        window.setFocusable(true);
        window.setAnimationStyle(R.style.CameraAnimatePopup);
        window.showAtLocation(view,Gravity.CENTER,0,0);
    }
    public void dismiss(){
        if(popup!=null){
            popup.dismiss();
        }
    }
    /* OnDismissListener */
    @Override
    public void onDismiss(){
        if(popup!=null){
            ImageView image=(ImageView)popup.getContentView();
            // Unsets the bitmap so the view stops referencing it; the bitmap itself is left to the
            // caller and is not recycled here.
            image.setImageBitmap(null);
        }
        popup=null;
    }
    /* OnTouchListener */
    @Override
    public boolean onTouch(View view,MotionEvent e){
        // Consumes the touch and closes; onDismiss then clears the image and the field.
        popup.dismiss();
        return true;
    }
    /* Runnable */
    @Override
    public void run(){
        // Goes through dismiss, so a run after the popup has already closed does nothing.
        dismiss();
    }
}
