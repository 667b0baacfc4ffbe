/*
 * Shows a titled popup that lists CameraGridView.TYPE_COUNT grid choices in four columns. The
 * callback is handed to AdapterGridList rather than called here. Window setup follows the other
 * popups: wrap-content size, an empty background, outside touch and focus enabled, centred
 * display, then initOrientation.
 */
package jp.valmevia.cutoutcamera.camera.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.StringRes;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import jp.valmevia.cutoutcamera.R;
import jp.valmevia.cutoutcamera.camera.adapter.AdapterGridList;
import jp.valmevia.cutoutcamera.camera.view.CameraGridView;

public class PopupGridChooser extends PopupOrientation {
    /**
     * Gets the index of the chosen grid item.
     */
    public interface Callback{
        void onGridChooser(int index);
    }
    public PopupGridChooser(View anchor, @StringRes int stringId, Callback callback){
        Context context=anchor.getContext();
        View view=((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.camera_popup_table,null);
        // The item count is CameraGridView.TYPE_COUNT, and the callback goes only to the adapter,
        // so this class never calls it directly.
        AdapterGridList adapter=new AdapterGridList(CameraGridView.TYPE_COUNT, callback);
        RecyclerView list=(RecyclerView)view.findViewById(R.id.listTable);
        list.setAdapter(adapter);
        // Four columns, so for example six types fill one row and two cells of the next.
        list.setLayoutManager(new GridLayoutManager(context,4));

        TextView textView=(TextView)view.findViewById(R.id.textTitle);
        textView.setText(stringId);

        PopupWindow popup=new PopupWindow(view,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        this.popup=popup;
        popup.setBackgroundDrawable(new ColorDrawable());
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(this);
        popup.setFocusable(true);
        popup.showAtLocation(view,Gravity.CENTER,0,0);
        initOrientation(view);
    }
    @Override
    public void onDismiss(){
        super.onDismiss();
    }
}
