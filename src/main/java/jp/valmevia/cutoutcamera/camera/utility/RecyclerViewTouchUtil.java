/*
 * Adapts ItemTouchHelper's drag and swipe callbacks to a simpler listener. The constructor
 * attaches a helper built on this object to the RecyclerView, each override forwards to the
 * listener, and dispose detaches it. After dispose, getMovementFlags returns 0, so no drag or
 * swipe starts, and onMoved and clearView do nothing.
 */
package jp.valmevia.cutoutcamera.camera.utility;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class RecyclerViewTouchUtil extends  ItemTouchHelper.Callback {

    public interface Callback {

        void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target);

        void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y);

        void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);
    }

    /**
     * Field initialisers run before the constructor body, so the helper already wraps this object
     * when the constructor attaches it.
     */
    private ItemTouchHelper itemTouchHelper = new ItemTouchHelper(this);
    private RecyclerViewTouchUtil.Callback callback;

    public RecyclerViewTouchUtil(RecyclerViewTouchUtil.Callback cb, RecyclerView recyclerView) {

        /* 各種イベントの呼び出し先を指定 */
        callback = cb;
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * こちらの用意したCallbackを使っているので、外部から自分でitemTouchHelper.attachToRecyclerView()
     * を行うと、忘れた時にメモリリークが発生する
     */
    public void dispose() {
        // Detaching before nulling removes this object from the RecyclerView, so neither keeps the
        // other alive. The instance cannot be attached again afterwards.
        itemTouchHelper.attachToRecyclerView(null);
        itemTouchHelper = null;
        callback = null;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // 0 means no drag or swipe directions, which is how a disposed instance blocks new
        // gestures.
        return callback != null ? callback.getMovementFlags(recyclerView, viewHolder):0;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Unlike the other overrides, onMove and onSwiped use the listener without a null check,
        // so they assume dispose has not run.
        return callback.onMove(recyclerView, viewHolder, target);
    }

    @Override
    public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
        if (callback != null) {
            callback.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        callback.onSwiped(viewHolder, direction);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (callback != null) {
            callback.clearView(recyclerView, viewHolder);
        }
    }

}
