/*
 * Small static UI helpers: tinting the system overscroll glow on older Android versions, and
 * showing error text as a toast or a confirmation popup.
 */
package jp.valmevia.cutoutcamera.camera.utility;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;
import android.widget.Toast;

import jp.valmevia.cutoutcamera.R;
import jp.valmevia.cutoutcamera.camera.popup.PopupConfirm;

/**
 * ちょっとしたツール関係
 */
public class ToolBox {


    /**
     * Glow Effectのカラーを変更（Lollipop未満のみ）
     * @param color 適用する色
     */
    public static void brandGlowEffect(Context context, int color) {

        // Only below API 21. The framework overscroll glow and edge drawables are looked up by
        // name and tinted with SRC_IN, which keeps their shape and replaces their colour.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            int resId = context.getResources().getIdentifier("overscroll_glow", "drawable", "android");
            Drawable androidGlow = ContextCompat.getDrawable(context, resId);
            androidGlow.setColorFilter(color, PorterDuff.Mode.SRC_IN);

            resId = context.getResources().getIdentifier("overscroll_edge", "drawable", "android");
            Drawable androidEdge = ContextCompat.getDrawable(context, resId);
            androidEdge.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    public static void errorToast(Context context, @StringRes int resId) {

        Toast toast = Toast.makeText(context, resId, Toast.LENGTH_LONG);

        // Relies on the toast's default layout containing android.R.id.message in order to
        // recolour the text.
        TextView textView = (TextView) toast.getView().findViewById(android.R.id.message);

        // Light red text at alpha 128, about half opacity.
        textView.setTextColor(Color.argb(128, 255, 128, 128));

        toast.show();
    }

    public static void errorMessage(Context context, @StringRes int resId) {

        // Passes R.string.error and R.color.camera_error_text along with resId to a new
        // PopupConfirm; the created object is not kept.
        new PopupConfirm(context, R.string.error, R.color.camera_error_text, resId);
    }

}
