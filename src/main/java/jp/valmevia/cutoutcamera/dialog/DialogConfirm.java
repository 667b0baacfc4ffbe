/*
 * A two-button confirmation dialog built on DialogBase. The given layout must contain textConfirm,
 * buttonDecide and buttonCancel. The constructor fills in the message and tints both buttons. A
 * click reports the choice to OnDialogConfirm and then dismisses the dialog. Dismissal by any
 * route clears the handler.
 */
package jp.valmevia.cutoutcamera.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.support.annotation.ColorRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.valmevia.cutoutcamera.R;

public class DialogConfirm extends DialogBase implements View.OnClickListener {

    /**
     * Handler for the two buttons. Neither method is called when the dialog is cancelled by
     * outside touch or back.
     */
    public interface OnDialogConfirm {
        void onDialogConfirmDecide();

        void onDialogConfirmCancel();
    }

    private OnDialogConfirm callback;

    public DialogConfirm(Context context, @LayoutRes int layoutId,
                         @ColorRes int titleBack, @StringRes int title, @StringRes int message,
                         OnDialogConfirm handler) {
        super(context, layoutId, titleBack, title);

        // The dialog is already shown by DialogBase, so its views can be found here.
        AlertDialog d = dialog;
        TextView textConfirm = (TextView) d.findViewById(R.id.textConfirm);
        textConfirm.setText(message);
        Button buttonDecide = (Button) d.findViewById(R.id.buttonDecide);
        Button buttonCancel = (Button) d.findViewById(R.id.buttonCancel);
        buttonDecide.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);

        int back = ContextCompat.getColor(context, R.color.dialog_button_highlight);
        // SRC_IN recolours the background drawable while keeping its shape.
        buttonDecide.getBackground().setColorFilter(back, PorterDuff.Mode.SRC_IN);
        buttonCancel.getBackground().setColorFilter(back, PorterDuff.Mode.SRC_IN);

        callback = handler;
    }

    @Override
    public void onClick(View v) {
        // The callback runs before dismiss, while the dialog is still showing. dismiss then
        // reaches onDismiss, which clears callback.
        switch (v.getId()) {
            case R.id.buttonDecide:
                if (callback != null) callback.onDialogConfirmDecide();
                dialog.dismiss();
                break;
            case R.id.buttonCancel:
                if (callback != null) callback.onDialogConfirmCancel();
                dialog.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after DialogBase clears its fields, so no button can report after dismissal.
        callback = null;
    }
}
