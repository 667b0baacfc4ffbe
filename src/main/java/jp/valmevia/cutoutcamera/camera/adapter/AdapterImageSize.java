/*
 * Lists image sizes as "W x H" text rows, coloring the current size with the accent color and all
 * others white. A tap is detected by TapDetection, fed from an item touch listener. The tapped
 * row's text is parsed back into width and height and a new Size is passed to
 * InterfaceImageConfig. currentSize must be given a size before the first bind, because binding
 * reads the current size's fields.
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
import jp.valmevia.cutoutcamera.camera.callback.InterfaceImageConfig;
import jp.valmevia.cutoutcamera.camera.type.Size;
import jp.valmevia.cutoutcamera.camera.utility.TapDetection;

public class AdapterImageSize extends RecyclerView.Adapter<AdapterImageSize.ViewHolder> implements RecyclerView.OnItemTouchListener, TapDetection.OnDetectionListener {
    private List<Size> list;
    private InterfaceImageConfig callback;

    private TapDetection gesture;
    private RecyclerView recyclerView;

    private int color;

    /**
     * Matched against rows by width and height values, not by identity.
     */
    private Size current;

    public AdapterImageSize(List<Size> size, InterfaceImageConfig listener) {
        list = size;
        callback = listener;
    }

    public void currentSize(Size size) {
        current = size;
        // Rebinds every row so the old highlight turns white and the new one turns accent.
        notifyDataSetChanged();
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
        View v = inflater.inflate(R.layout.camera_item_text, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TextView v = (TextView) holder.itemView;
        Size size = list.get(position);
        // This exact format is parsed back in onTapUp, so the two must stay in step; e.g. 1920 and
        // 1080 give "1920 x 1080".
        v.setText(size.width + " x " + size.height);

        // A row is highlighted when both dimensions equal the current size's, so equal sizes from
        // different objects still match.
        if (size.width == current.width && size.height == current.height) {
            v.setTextColor(color);
        } else {
            v.setTextColor(Color.WHITE);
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
        // Observes without consuming, so horizontal scrolling keeps working and taps arrive via
        // onTapUp.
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

        // Every child is a TextView because each row inflates camera_item_text and binding casts
        // itemView to one.
        TextView v = (TextView) recyclerView.findChildViewUnder(x, y);
        if (v != null) {
            // Split
            String[] split = v.getText().toString().split("x");
            // Width / Height
            int width = Integer.parseInt(split[0].trim());
            int height = Integer.parseInt(split[1].trim());

            Size size = new Size(width, height);
            // The callback is null after detach, so a late tap is dropped.
            if (callback != null) {
                callback.onImageSizeSelect(size);
            }
        }
    }
}
