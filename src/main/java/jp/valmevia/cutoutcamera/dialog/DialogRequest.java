/*
 * A two-button request dialog on DialogBase with an optional message line above the confirmation
 * text. The message is a runtime String and the confirmation is a string resource. The layout must
 * contain textTitle, textConfirm, buttonDecide and buttonCancel. A button click reports to
 * OnDialogRequest and dismisses the dialog. Dismissal by any route clears the handler, and
 * cancelling reports nothing.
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

public class DialogRequest extends DialogBase implements View.OnClickListener {

    public interface OnDialogRequest {
        void onDialogRequestDecide();

        void onDialogRequestCancel();
    }

    private OnDialogRequest callback;

    public DialogRequest(Context context, @LayoutRes int resource,
                         @ColorRes int titleBack, @StringRes int title,
                         String message, @StringRes int confirm, OnDialogRequest callback) {
        super(context, resource, titleBack, title);

        AlertDialog d = dialog;
        TextView textTitle = (TextView) d.findViewById(R.id.textTitle);
        // A null message hides the line with GONE, so it takes no space.
        if (message == null) {
            textTitle.setVisibility(View.GONE);
        } else {
            textTitle.setText(message);
        }
        TextView textConfirm = (TextView) d.findViewById(R.id.textConfirm);
        // The int is used as a string resource ID, not as text.
        textConfirm.setText(confirm);
        Button buttonDecide = (Button) d.findViewById(R.id.buttonDecide);
        Button buttonCancel = (Button) d.findViewById(R.id.buttonCancel);
        buttonDecide.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);

        int back = ContextCompat.getColor(context, R.color.dialog_button_highlight);
        // Both buttons get the same highlight colour. SRC_IN keeps the drawable's shape.
        buttonDecide.getBackground().setColorFilter(back, PorterDuff.Mode.SRC_IN);
        buttonCancel.getBackground().setColorFilter(back, PorterDuff.Mode.SRC_IN);

        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        // The handler runs before dismiss. The dismiss then reaches onDismiss and clears it.
        switch (v.getId()) {
            case R.id.buttonDecide:
                if (callback != null) callback.onDialogRequestDecide();
                dialog.dismiss();
                break;
            case R.id.buttonCancel:
                if (callback != null) callback.onDialogRequestCancel();
                dialog.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // After this no button click can reach the handler.
        callback = null;
    }
}
