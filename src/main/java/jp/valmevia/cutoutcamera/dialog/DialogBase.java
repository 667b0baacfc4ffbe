/*
 * Base for the app's dialogs. It builds and shows an AlertDialog at once from a layout resource,
 * with a coloured title view. The dialog fills the width and can be cancelled by touching outside.
 * Subclasses look up their own views through the protected dialog field after the super
 * constructor returns. They override onDismiss and onCancel but call through, because onDismiss
 * here clears both fields.
 */
package jp.valmevia.cutoutcamera.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.annotation.ColorRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.valmevia.cutoutcamera.R;

public class DialogBase implements
        DialogInterface.OnDismissListener,
        DialogInterface.OnCancelListener {
    /**
     * The shown dialog; null once it has been dismissed.
     */
    protected AlertDialog dialog;
    protected TextView title;

    public DialogBase(Context context, @LayoutRes int layoutId, @ColorRes int titleBack,
                      @StringRes int resourceId) {
        // Called from the constructor, so an override runs before the subclass's own field
        // initialisers and constructor body.
        init(context, layoutId, titleBack, resourceId);
    }

    protected void init(Context context, int layoutId, int titleBack, int resourceId) {
        Resources res = context.getResources();
        // Converts the colour resource to an ARGB int for the title background.
        int back = ContextCompat.getColor(context, titleBack);
        int text = ContextCompat.getColor(context, android.R.color.primary_text_dark);
        // A pixel size, so setTextSize is told the unit; as sp it would scale twice on dense
        // screens.
        float textSize = res.getDimensionPixelSize(R.dimen.dialog_title_text);
        // Read as whole pixels and applied to all four sides of the title.
        int padding = res.getDimensionPixelSize(R.dimen.dialog_title_padding);
        String caption = res.getString(resourceId);

        title = new TextView(context);
        title.setBackgroundColor(back);
        title.setTextColor(text);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        title.setPadding(padding, padding, padding, padding);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        title.setLayoutParams(lp);
        title.setText(caption);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layoutId);
        builder.setCustomTitle(title);
        // show() creates and displays the dialog in one step. The window and the inflated layout
        // therefore exist for setLayout here and for findViewById in subclasses.
        dialog = builder.show();
        // Widens the window to the screen width. This is done after show, once the window exists.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Listeners are set on the dialog itself. A cancel (outside touch or back) calls onCancel
        // first and then onDismiss.
        dialog.setOnDismissListener(this);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Drops references so a dismissed instance holds no views.
        title = null;
        this.dialog = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {

    }
}
