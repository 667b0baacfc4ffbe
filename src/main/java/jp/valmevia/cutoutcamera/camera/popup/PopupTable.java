/*
 * Shows a titled three-column grid of choices, centered and turned with the device, for picking
 * one value from a list whose head is the current value. Entries are shown as AppDictionary text,
 * and the raw values go to AdapterTable alongside. A tap comes back through this class's
 * onTableClick, which swaps in the id given to the constructor before forwarding to the owner's
 * callback.
 */
package jp.valmevia.cutoutcamera.camera.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.valmevia.cutoutcamera.R;
import jp.valmevia.cutoutcamera.camera.adapter.AdapterTable;
import jp.valmevia.cutoutcamera.camera.callback.InterfaceTableClick;
import jp.valmevia.cutoutcamera.camera.utility.AppDictionary;

/**
 * 選択テーブルポップアップ
 */
public class PopupTable extends PopupOrientation implements InterfaceTableClick {
    /** コールバック */
    private InterfaceTableClick callback;
    /** View id */
    private int vid;

    /**
     * コンストラクタ
     * @param anchor テンプレートView
     * @param id View id。コールバックのparamで返す
     * @param title タイトル
     * @param list 選択肢。先頭が現在地
     * @param layout レイアウト
     * @param callback コールバック。ただしこのインスタンスに対して呼ばれる
     */
    public PopupTable(View anchor, int id, @StringRes int title, List<String> list, @LayoutRes int layout, InterfaceTableClick callback) {
        Context c = anchor.getContext();
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(layout, null);
        vid = id;
        this.callback = callback;
        // The list is copied, so removing the head leaves the caller's list, current value first,
        // untouched. The list needs at least one entry.
        List<String> items = new ArrayList<>(list);
        String current = items.remove(0);
        // translated is parallel to items: one display text per raw value, in the same order.
        List<String> translated = translate(items);
        AdapterTable adapter = new AdapterTable(current, items, translated, this);

        RecyclerView table = (RecyclerView)v.findViewById(R.id.listTable);
        table.setAdapter(adapter);
        table.setLayoutManager(new GridLayoutManager(c, 3));

        TextView t = (TextView)v.findViewById(R.id.textTitle);
        t.setText(title);

        // ポップアップ表示
        PopupWindow w = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup = w;

        w.setBackgroundDrawable(new ColorDrawable());
        w.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        w.setOutsideTouchable(true);
        w.setOnDismissListener(this);
        w.setFocusable(true);

        w.showAtLocation(v, Gravity.CENTER, 0, 0);

        // Orientation is applied after the window is shown, because it resizes the window through
        // popup.update.
        initOrientation(v);
    }

    @Override
    public void onDismiss() {
        // super.onDismiss unregisters the orientation listener; clearing callback afterwards drops
        // taps that arrive after dismissal.
        super.onDismiss();
        callback = null;
    }

    /**
     * 翻訳
     */
    private List<String> translate(List<String> key) {
        List<String> a = new ArrayList<>();
        for(String k: key) {
            a.add(AppDictionary.value(k));
        }
        return a;
    }

    @Override
    public void onTableClick(int id, String text, int position) {
        if(callback != null) {
            // vid tells the owner which of its buttons opened this table, since one owner can open
            // several tables with the same callback.
            callback.onTableClick(vid, text, position);
        }
    }
}
