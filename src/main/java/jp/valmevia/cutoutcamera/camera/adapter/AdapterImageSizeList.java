/*
 * An outer list whose rows are each a nested horizontal RecyclerView showing one group of sizes
 * through its own AdapterImageSize. The current size lives here and is pushed into the inner
 * adapters in two ways: on each bind, and by currentSize for rows already on screen. Every inner
 * adapter shares this adapter's callback.
 */
package jp.valmevia.cutoutcamera.camera.adapter;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import jp.valmevia.cutoutcamera.R;
import jp.valmevia.cutoutcamera.camera.callback.InterfaceImageConfig;
import jp.valmevia.cutoutcamera.camera.type.Size;

public class AdapterImageSizeList extends RecyclerView.Adapter<AdapterImageSizeList.ViewHolder> {
    private List<List<Size>> list;
    private InterfaceImageConfig callback;

    private Size current;

    public AdapterImageSizeList(Size current, List<List<Size>> sizeList, InterfaceImageConfig listener) {
        list = sizeList;
        callback = listener;
        this.current = current;
    }

    /**
     * Only rows currently laid out are updated; rows bound later read `current` in
     * onBindViewHolder. The RecyclerView passed in must be the one using this adapter, with every
     * child a RecyclerView holding an AdapterImageSize.
     */
    public void currentSize(RecyclerView recyclerView, Size size) {
        current = size;

        for (int i=0; i<recyclerView.getChildCount(); i++) {
            RecyclerView rw = (RecyclerView) recyclerView.getChildAt(i);
            AdapterImageSize adapter = (AdapterImageSize) rw.getAdapter();
            adapter.currentSize(size);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // Inner adapters already built keep their own callback reference until they detach.
        callback = null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.camera_item_image_size, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A new inner adapter is made on every bind. setAdapter detaches the old one from a
        // recycled row, which removes its touch listener.
        AdapterImageSize adapter = new AdapterImageSize(list.get(position), callback);
        RecyclerView v = (RecyclerView) holder.itemView;
        v.setAdapter(adapter);
        v.setLayoutManager(new LinearLayoutManager(v.getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Called after setAdapter, so the inner adapter is attached and its accent color is
        // resolved before the rows are colored.
        adapter.currentSize(current);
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
}
