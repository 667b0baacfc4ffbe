/*
 * Shows a centred, focusable message popup whose title, title colour and message all come from
 * resource ids. The class registers no click handlers or callback, so it relies on the inherited
 * dismiss handling and on outside touches or the back key to close. It calls initOrientation on
 * the content after showing it.
 */
package jp.valmevia.cutoutcamera.camera.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.ColorRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import jp.valmevia.cutoutcamera.R;

public class PopupConfirm extends PopupOrientation{
    public PopupConfirm(Context context, @StringRes int titleId, @ColorRes int colorId, @StringRes int messageId){
        View view=((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.camera_popup_confirm,null);
        TextView title=(TextView)view.findViewById(R.id.textTitle);
        TextView message=(TextView)view.findViewById(R.id.textMessage);
        title.setText(titleId);
        // colorId is a colour resource id that ContextCompat resolves, not a colour value.
        title.setTextColor(ContextCompat.getColor(context,colorId));
        message.setText(messageId);

        PopupWindow popup=new PopupWindow(view,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        this.popup=popup;
        // An empty ColorDrawable background lets outside touches and the back key dismiss the
        // window.
        popup.setBackgroundDrawable(new ColorDrawable());
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(this);
        popup.setFocusable(true);
        popup.showAtLocation(view,Gravity.CENTER,0,0);
        // Runs only after showAtLocation, on the content view.
        initOrientation(view);
    }
}
