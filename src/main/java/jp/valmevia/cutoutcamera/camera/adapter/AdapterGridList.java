/*
 * Shows `count` grid previews in a RecyclerView and reports a tapped item's position to
 * PopupGridChooser.Callback. The item at position i draws CameraGridView with select(i), so the
 * position doubles as the grid index. Taps are found by a TapDetection that is fed from an item
 * touch listener. That listener is registered on attach and removed on detach, and detach also
 * clears the callback.
 */
package jp.valmevia.cutoutcamera.camera.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import jp.valmevia.cutoutcamera.R;
import jp.valmevia.cutoutcamera.camera.popup.PopupGridChooser;
import jp.valmevia.cutoutcamera.camera.utility.TapDetection;
import jp.valmevia.cutoutcamera.camera.view.CameraGridView;

public class AdapterGridList extends RecyclerView.Adapter<AdapterGridList.ViewHolder> implements RecyclerView.OnItemTouchListener, TapDetection.OnDetectionListener {
    /**
     * Number of grid previews; positions 0..count-1 are passed unchanged as grid indexes.
     */
    private int count;
    private PopupGridChooser.Callback callback;
    private TapDetection gesture;
    private RecyclerView recyclerView;

    public AdapterGridList(int size, PopupGridChooser.Callback listener) {
        count = size;
        callback = listener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Gesture Create
        Context context = recyclerView.getContext();
        // The detector is built here from the RecyclerView's context, so touch handling exists
        // only while attached.
        this.gesture = new TapDetection(context, this);

        this.recyclerView = recyclerView;
        recyclerView.addOnItemTouchListener(this);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        recyclerView.removeOnItemTouchListener(this);
        this.recyclerView = null;
        gesture = null;

        // After detach the adapter keeps no reference to the view, detector or callback.
        callback = null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.camera_item_grid_chooser, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Grid Type Set
        CameraGridView v = (CameraGridView) holder.itemView.findViewById(R.id.viewGridType);
        // The adapter position is the grid type, e.g. the third row draws grid 2.
        v.select(position);
    }

    @Override
    public int getItemCount() {
        return count;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Every event reaches the detector, but returning false lets the RecyclerView keep
        // scrolling; taps are reported through onTapUp instead of being consumed here.
        gesture.onTouchEvent(e);
        return false;
    }

    /**
     * Called only after onInterceptTouchEvent returns true, which it never does here.
     */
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

        // Coordinates are relative to the RecyclerView. A tap between items finds no child and is
        // ignored.
        View view = recyclerView.findChildViewUnder(x, y);
        if (view != null) {
            // Layout position rather than adapter position, matching the index that was drawn at
            // that spot.
            int position = recyclerView.getChildLayoutPosition(view);
            callback.onGridChooser(position);
        }
    }
}
