/*
 * Shows a small confirmation popup for deleting the picture at a given position and reports the
 * result through DeleteCallback. A click anywhere on the content accepts and closes the popup.
 * Closing it, such as by a touch outside, reports a cancel while the callback is still set.
 */
package jp.valmevia.cutoutcamera.camera.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import jp.valmevia.cutoutcamera.R;

/**
 * 画像削除ポップアップ
 */
public class PopupPictureDeleteConfirm extends PopupBase implements View.OnClickListener {
    /** 削除コールバック */
    public interface DeleteCallback {
        /**
         * 削除決定
         */
        public void onDeleteAccept(View anchor, int position);

        /**
         * 削除キャンセル
         */
        public void onDeleteCancel(int position);
    }

    /** 当該Popupの呼び出し位置 */
    private int position;
    /** コールバック */
    private DeleteCallback callback;

    /**
     * コンストラクタ
     */
    public PopupPictureDeleteConfirm(View anchor, int position, DeleteCallback listener) {
        Context c = anchor.getContext();
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.camera_picture_delete_conrirm, null);
        callback = listener;
        this.position = position;

        // The whole inflated view is the accept target.
        v.setOnClickListener(this);

        // R.bool.tablet chooses the placement: below the anchor on phones, at the top of the
        // anchor's window on tablets.
        boolean tablet = c.getResources().getBoolean(R.bool.tablet);

        PopupWindow w = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup = w;
        w.setBackgroundDrawable(new ColorDrawable());
        w.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        w.setOutsideTouchable(true);
        w.setOnDismissListener(this);
        w.setFocusable(true);
        if(!tablet) {
            w.showAsDropDown(anchor);
        } else {
            w.showAtLocation(anchor, Gravity.TOP, 0, 0);
        }
    }

    @Override
    public void onDismiss() {
        if(callback != null) {
            callback.onDeleteCancel(position);
        }
        // Once the callback is cleared, later clicks or dismissals report nothing.
        callback = null;
        super.onDismiss();
    }

    @Override
    public void onClick(View view) {
        if(callback != null) {
            // position is the value given to the constructor, handed back unchanged so the owner
            // knows which picture was confirmed.
            callback.onDeleteAccept(view, position);
            // Accepted: the dismiss below reports no cancel.
            callback = null;
        }
        if(popup != null) {
            popup.dismiss();
        }
    }
}
