/*
 * An OK/Cancel prompt using the standard AlertDialog title and message. OK passes the dialog's
 * context to the Callback and closes the dialog. Cancel has no listener and only closes it. Every
 * dismissal clears the callback.
 */
package jp.valmevia.cutoutcamera.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;

import jp.valmevia.cutoutcamera.R;

public class DialogConfirm2 implements DialogInterface.OnDismissListener,
        DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener {

    public interface Callback {
        void onDialogConfirmOk(Context context);
    }

    private Callback callback;
    private AlertDialog dialog;

    public DialogConfirm2(Context c, @StringRes int titleId, @StringRes int textId,
                         Callback callback) {
        this.callback = callback;
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle(titleId);
        builder.setMessage(textId);
        builder.setOnDismissListener(this);
        builder.setOnCancelListener(this);
        // Only the positive button is routed to onClick, so onClick does not check which.
        builder.setPositiveButton(R.string.ok, this);
        builder.setNegativeButton(R.string.cancel, null);

        dialog = builder.show();
        dialog.setCanceledOnTouchOutside(true);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        callback = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cast to Dialog to reach its context.
        Dialog d = (Dialog) dialog;
        if (callback != null) callback.onDialogConfirmOk(d.getContext());
        if (dialog != null) dialog.dismiss();
    }

    /**
     * Lets the owner close the prompt from outside. This goes through onDismiss like any other
     * close.
     */
    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }
}
