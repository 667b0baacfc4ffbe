/*
 * Shows a string resource, named by the view's html attribute, as styled text parsed from HTML.
 */
package jp.valmevia.cutoutcamera.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.AttributeSet;

public class HtmlTextView extends AppCompatTextView {
    public HtmlTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Reads the attribute with no namespace, so attrs must be non-null and the attribute must
        // name a string resource, or the lookup fails.
        int id = attrs.getAttributeResourceValue(null, "html", 0);
        String text = context.getString(id);
        setText(Html.fromHtml(text));
    }
}
