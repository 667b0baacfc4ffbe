/*
 * Draws the app name in the watermark color near the bottom-right corner of a mutable bitmap,
 * changing the bitmap in place.
 */
package jp.valmevia.cutoutcamera.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;

import jp.valmevia.cutoutcamera.R;

public class Watermark {
    private final static int DIVIDE = 32;

    public static void add(Context context, Bitmap image) {
        int watermarkColor = ContextCompat.getColor(context, R.color.watermark);
        String text = context.getString(R.string.app_name);

        int width = image.getWidth();
        int height = image.getHeight();

        int font_size;

        Paint paint = new Paint();
        paint.setColor(watermarkColor); //色の設定
        paint.setAntiAlias(true); //Anti-Aliasの有無

        // Font size is the shorter side divided by 32, so a 4000×3000 image gets 3000 / 32 = 93
        // after integer division.
        if (width > height) {
            font_size = height / DIVIDE;
        } else {
            font_size = width / DIVIDE;
        }

        paint.setTextSize(font_size); //文字の大きさ

        // The margins are 1% of each side, 40 and 30 pixels for 4000×3000. The x margin moves the
        // text left of the edge, while top is added to y, which moves the baseline down.
        int left = width / 100;
        int top = height / 100;

        Canvas canvas = new Canvas(image);

        // 文字列のサイズ計測
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);

        int xPos = width - rect.width() - left;
        int yPos = height - rect.height() + top; //原点が左下なのでマイナス

        canvas.drawText(text, xPos, yPos, paint);
    }
}
