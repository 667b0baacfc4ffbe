/*
 * Save dialog that asks for a file name inside a fixed directory and reports the full path. decide
 * builds the path and appends the extension. check then either allows the save at once or opens a
 * DialogConfirm with this object as its handler. In the second case the path waits in _path until
 * onDialogConfirmDecide reports it. Cancelling by button or by outside touch or back reports
 * onDialogSaveCancel.
 */
package jp.valmevia.cutoutcamera.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import jp.valmevia.cutoutcamera.R;

/**
 * ファイル保存ダイアログ
 */
public class DialogFileSave
        extends DialogBase
        implements View.OnClickListener, DialogConfirm.OnDialogConfirm{

    /**
     * Directory the file goes in, also shown in textPath.
     */
    private String _dir;
    /**
     * Extension appended when the typed name lacks it, such as ".png".
     */
    private String _ext;
    private OnDialogListener callback;
    /**
     * Last path checked, kept for the overwrite confirmation.
     */
    private String _path;

    public interface OnDialogListener {
        void onDialogSaveFileSelect(String path);
        void onDialogSaveCancel();
    }

    public DialogFileSave(Context context, @StringRes int caption,
                          String dir, String file, String ext,
                          OnDialogListener handler) {
        super(context, R.layout.dialog_file_save, R.color.colorPrimary, caption);

        callback = handler;

        _ext = ext;
        _dir = dir;

        AlertDialog d = dialog;
        EditText editFileName = (EditText) d.findViewById(R.id.editFileName);
        Button buttonDecide = (Button) d.findViewById(R.id.buttonDecide);
        Button buttonCancel = (Button) d.findViewById(R.id.buttonCancel);

        editFileName.setText(file);
        buttonDecide.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);

        // Shows the directory, not the full file path.
        showPath(dir);

        int back = ContextCompat.getColor(context, R.color.dialog_button_highlight);
        buttonDecide.getBackground().setColorFilter(back, PorterDuff.Mode.SRC_IN);
        buttonCancel.getBackground().setColorFilter(back, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        callback = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancel arrives before dismiss, so callback is still set at this point.
        callback.onDialogSaveCancel();
    }

    private void showPath(String path) {
        TextView textPath = (TextView) dialog.findViewById(R.id.textPath);
        textPath.setText(path);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonDecide:
                decide();
                break;
            case R.id.buttonCancel:
                if (callback != null) callback.onDialogSaveCancel();
                dialog.dismiss();
                break;
            default:
        }
    }

    private void decide() {
        EditText editFileName = (EditText) dialog.findViewById(R.id.editFileName);
        // An empty name does nothing and the dialog stays open.
        if (!editFileName.getText().toString().equals("")) {
            // Example: _dir "/dir", name "photo", _ext ".png" gives "/dir/photo.png"; a name of
            // "photo.png" is kept as it is.
            String path = _dir + File.separator + editFileName.getText().toString();
            // endsWith is case-sensitive, so "photo.PNG" becomes "photo.PNG.png".
            if (!path.endsWith(_ext)) path = path + _ext;
            // When the file exists, check returns false and this dialog stays open under the
            // confirmation.
            if (check(path)) {
                callback.onDialogSaveFileSelect(path);
                dialog.dismiss();
            }
        }
    }

    // Returns true if the file can be written right away; if it already exists, asks for overwrite confirmation instead.
    private boolean check(String path) {
        File file = new File(path);
        _path = path;
        boolean canSave = false;
        if (file.exists()) {
            // The new confirm dialog reports back to this object through OnDialogConfirm.
            new DialogConfirm(
                    this.dialog.getContext(),
                    R.layout.dialog_confirm, R.color.colorPrimary, R.string.dialog_confirm,
                    R.string.dialog_confirm_exist, this);
        } else {
            canSave = true;
        }
        return canSave;
    }

    @Override
    public void onDialogConfirmDecide() {
        // Overwrite accepted: reports the stored path and closes the save dialog.
        callback.onDialogSaveFileSelect(_path);
        dialog.dismiss();
    }

    @Override
    public void onDialogConfirmCancel() {

    }
}
