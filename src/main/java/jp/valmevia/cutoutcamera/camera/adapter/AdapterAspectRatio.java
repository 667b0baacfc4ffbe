/*
 * Feeds a RecyclerView one text row per string of the given list. Each row is inflated from the
 * camera_item_text layout, and the binder puts the string at that position into the row's root
 * view.
 */
package jp.valmevia.cutoutcamera.camera.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import jp.valmevia.cutoutcamera.R;

/**
 * One row per aspect ratio label ("16:9", "4:3", "other"), beside the size rows of
 * AdapterImageSizeList.
 */
public class AdapterAspectRatio extends RecyclerView.Adapter<AdapterAspectRatio.ViewHolder> {
    /**
     * This is the caller's own list, not a copy, so later changes show only once the adapter is
     * told of them.
     */
    private List<String> list;

    public AdapterAspectRatio(List<String> aspectRatio) {
        list = aspectRatio;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.camera_item_text, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // This cast holds only while camera_item_text has a TextView as its root.
        TextView v = (TextView) holder.itemView;
        v.setText(list.get(position));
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
