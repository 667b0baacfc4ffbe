/*
 * Shows an ExplorerView in a full-screen PopupWindow with decide and cancel buttons, in file mode
 * with an extension list or in directory mode, and tags each callback with the request code. Each
 * constructor shows the popup through init, then initializes the explorer and keeps the starting
 * path it returns in select. Explorer events keep select up to date; in file mode the decide
 * button is shown only while a file is selected. decide reports select and then dismisses. Every
 * dismissal runs onDismiss, which unhooks listeners, releases the explorer, reports
 * onExplorerDismiss and drops both popup and callback.
 */
package jp.valmevia.cutoutcamera.explorer;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.LayoutRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import java.io.File;

import jp.valmevia.cutoutcamera.R;

public class PopupFileExplorer implements PopupWindow.OnDismissListener, View.OnClickListener, ExplorerView.Callback {
    public interface Callback {
        void onExplorerSelectFile(int code, File file);
        void onExplorerSelectDir(int code, File dir);
        void onExplorerDecide(int code, File select);
        void onExplorerDismiss(int code);
    }

    protected PopupWindow popup;
    private Callback callback;
    private String select;
    private boolean isFile = true;
    protected int code;

    /**
     * ファイル選択用
     * @param extensions 拡張子指定（例：{".jpg",".png"}）
     */
    public PopupFileExplorer(Context context, String prefKey, int requestCode, String[] extensions, @LayoutRes int layout, Callback callback) {
        init(context, requestCode, layout, callback);
        ExplorerView x = getExplorer();
        select = x.fileInit(prefKey, extensions, this);
        // File mode starts with decide hidden, since the start path is a directory, not a file.
        visibilityDecide(View.INVISIBLE);
    }

    /**
     * ディレクトリ選択用
     */
    public PopupFileExplorer(Context context, String prefKey, int requestCode, @LayoutRes int layout, Callback callback) {
        // In directory mode visibilityDecide does nothing, so decide stays visible and the current
        // directory can be chosen at any time.
        isFile = false;
        init(context, requestCode, layout, callback);
        ExplorerView x = getExplorer();
        select = x.dirInit(prefKey, this);
    }

    private void init(Context c, int requestCode, @LayoutRes int layout, Callback cb) {
        LayoutInflater inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout must contain views with ids buttonDecide, buttonCancel and explorer.
        View view = inflater.inflate(layout, null);
        PopupWindow w = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popup = w;
        callback = cb;
        code = requestCode;

        Button bd = view.findViewById(R.id.buttonDecide);
        Button bc = view.findViewById(R.id.buttonCancel);
        bd.setOnClickListener(this);
        bc.setOnClickListener(this);

        // A background drawable together with focusable and outside-touchable lets a touch outside
        // the content dismiss the window.
        w.setBackgroundDrawable(new ColorDrawable());
        w.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        w.setFocusable(true);
        w.setOutsideTouchable(true);
        w.setOnDismissListener(this);
        // The popup is shown before the constructors call getExplorer, which needs popup to be
        // set.
        w.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    @Override
    public void onDismiss() {
        View v = getView();
        // After popup is cleared getView returns null, so this unhooking runs at most once.
        if (v != null) {
            Button bd = v.findViewById(R.id.buttonDecide);
            Button bc = v.findViewById(R.id.buttonCancel);
            bd.setOnClickListener(null);
            bc.setOnClickListener(null);
            popup.setOnDismissListener(null);
        }

        ExplorerView e = getExplorer();
        if (e != null) {
            e.release();
        }

        if (callback != null) {
            callback.onExplorerDismiss(code);
        }
        callback = null;
        // From here on dismiss and decide have no window to close and no callback to report to.
        popup = null;
    }

    public void dismiss() {
        if (popup != null) {
            popup.dismiss();
        }
    }

    private ExplorerView getExplorer() {
        View v = getView();
        return v == null ? null : (ExplorerView) v.findViewById(R.id.explorer);
    }

    private View getView() {
        return popup == null ? null : popup.getContentView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.buttonDecide:
            decide();
            break;
        case R.id.buttonCancel:
            // Cancel only dismisses; onDismiss does the cleanup and reports the dismissal.
            popup.dismiss();
            break;
        }
    }

    /**
     * The chosen path is reported before dismissing, because onDismiss clears the callback. With
     * no storage found there is no path, and nothing is reported.
     */
    protected void decide() {
        if (callback != null && select != null) {
            callback.onExplorerDecide(code, new File(select));
        }
        if (popup != null) {
            popup.dismiss();
        }
    }

    @Override
    public void onExplorerChangeStorage(int number, String root, String path) {
        visibilityDecide(View.INVISIBLE);
        // Switching storage makes that storage's saved path the selection and hides decide until a
        // file is picked.
        select = path;
    }

    @Override
    public void onExplorerSelectFile(File file) {
        visibilityDecide(View.VISIBLE);
        select = file.getAbsolutePath();
        if (callback != null) {
            callback.onExplorerSelectFile(code, file);
        }
    }

    @Override
    public void onExplorerSelectDir(File dir) {
        visibilityDecide(View.INVISIBLE);
        // Entering a directory replaces any chosen file, so decide is hidden again.
        select = dir.getAbsolutePath();
        if (callback != null) {
            callback.onExplorerSelectDir(code, dir);
        }
    }

    private void visibilityDecide(int visibility) {
        if (isFile) {
            View v = getView();
            if (v != null) {
                v.findViewById(R.id.buttonDecide).setVisibility(visibility);
            }
        }
    }
}
