/*
 * Shows text cells: listShow supplies each label and list the key at the same index. The cell
 * whose key equals `current` is drawn in the accent color. A tap, found by TapDetection via an
 * item touch listener, makes the tapped key current, redraws all cells, and reports the key and
 * position to InterfaceTableClick, always with 0 as the first argument.
 */
package jp.valmevia.cutoutcamera.camera.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import jp.valmevia.cutoutcamera.R;
import jp.valmevia.cutoutcamera.camera.callback.InterfaceTableClick;
import jp.valmevia.cutoutcamera.camera.utility.TapDetection;

public class AdapterTable extends RecyclerView.Adapter<AdapterTable.ViewHolder> implements RecyclerView.OnItemTouchListener, TapDetection.OnDetectionListener {
    // Data
    private List<String> list;
    /**
     * Must hold at least as many labels as `list`, since the item count comes from `list` and
     * binding reads listShow at the same position.
     */
    private List<String> listShow;
    // Callback Interface
    private InterfaceTableClick callback;
    // Current Table Select
    private String current;

    private TapDetection gesture;
    private RecyclerView recyclerView;

    private int color;

    /**
     * If `current` matches no key, no cell is highlighted until a tap.
     */
    public AdapterTable(String current, List<String> list, List<String> listShow, InterfaceTableClick listener) {
        this.list = list;
        this.listShow = listShow;
        this.callback = listener;
        this.current = current;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        Context context = recyclerView.getContext();

        // Gesture Create
        this.gesture = new TapDetection(context, this);

        // Color Create
        this.color = ContextCompat.getColor(context, R.color.colorAccent);

        this.recyclerView = recyclerView;
        recyclerView.addOnItemTouchListener(this);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        recyclerView.removeOnItemTouchListener(this);
        callback = null;
        this.recyclerView = null;
        gesture = null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.camera_item_cell, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TextView viewCell = (TextView) holder.itemView;

        String text = listShow.get(position);
        String tag = list.get(position);
        // A null label leaves the cell's text and color as they were.
        if (text != null) {
            viewCell.setText(text);

            // The key is compared with equals, so keys must be non-null while a null `current`
            // simply highlights nothing.
            if (tag.equals(current)) {
                viewCell.setTextColor(color);
            } else {
                viewCell.setTextColor(Color.WHITE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }


    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Every event reaches the detector, but returning false keeps scrolling intact.
        gesture.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        // Flicked case event disable
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    @Override
    public void onTapUp(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();

        TextView view = (TextView) recyclerView.findChildViewUnder(x, y);
        if (view != null) {
            int position = recyclerView.getChildLayoutPosition(view);

            // The highlight moves before the callback runs, so the selection shows even when the
            // callback has been cleared by detach.
            current = list.get(position);
            this.notifyDataSetChanged();

            if (callback != null) {
                // The first argument is always 0 here; the key and its position follow.
                callback.onTableClick(0, list.get(position), position);
            }
        }
    }

}
