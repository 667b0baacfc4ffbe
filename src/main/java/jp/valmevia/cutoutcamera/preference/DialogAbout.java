/*
 * Builds and at once shows a dialog with a title, an OK button and an HTML attribution notice
 * whose links can be tapped. The constructor keeps the shown dialog so that dismiss can close it
 * later, which means callers hold this builder rather than the dialog.
 */
package jp.valmevia.cutoutcamera.preference;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class DialogAbout extends AlertDialog.Builder
{
    /**
     * HTML markup is parsed into styled text with two tappable anchors; the "\n" counts as plain
     * whitespace in HTML, so it does not force a line break.
     */
    private static final String ABOUT_MATERIAL_ICONS =
            "This application is used <a href=\"https://design.google.com/icons/\">Material Icons</a> by Google\n"
                    + "under a <a href=\"http://creativecommons.org/licenses/by/4.0/\">Creative Commons "
                    + "Attribution (CC BY 4.0)</a>";

    private AlertDialog dialog;

    public DialogAbout(@NonNull Context context)
    {
        super(context);

        this.setTitle("About");
        this.setPositiveButton("OK", null);
        this.setCancelable(true);

        TextView v = new TextView(context);
        CharSequence c;

        // FROM_HTML_MODE_LEGACY exists only from API 24; older releases use the single-argument
        // overload, which already parses in legacy mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            c = Html.fromHtml(ABOUT_MATERIAL_ICONS, Html.FROM_HTML_MODE_LEGACY);
        }
        else
        {
            c = Html.fromHtml(ABOUT_MATERIAL_ICONS);
        }

        // At least two lines; a notice that wraps further, as on a narrow screen, grows the view.
        v.setMinLines(2);
        v.setPadding(20, 20, 20, 20);
        v.setText(c);
        // Without LinkMovementMethod the anchors are drawn as links, but taps on them do nothing.
        v.setMovementMethod(LinkMovementMethod.getInstance());
        this.setView(v);

        // show() creates and displays the dialog in one step, so constructing a DialogAbout is
        // enough to put it on screen.
        dialog = show();
    }

    /**
     * Nulls the reference after closing, so a second call does nothing.
     */
    public void dismiss()
    {
        if (dialog != null)
        {
            dialog.dismiss();
        }
        dialog = null;
    }
}
