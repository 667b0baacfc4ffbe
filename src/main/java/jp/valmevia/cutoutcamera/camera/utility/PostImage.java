/*
 * Builds a scaled preview of an image file on a background thread, shows it in an ImageView, and
 * then hides an optional ProgressBar. doInBackground decodes with subsampling, and onPostExecute,
 * on the UI thread, applies the result and drops the view references, so an instance serves a
 * single execute.
 */
package jp.valmevia.cutoutcamera.camera.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * サムネイル画像を生成
 */
public class PostImage extends AsyncTask<Void, Void, Bitmap>{

    private ImageView view;
    private ProgressBar progress;
    private String uri;
    private int width;
    private int height;

    public PostImage(ImageView imageView, String file, int w, int h, ProgressBar pr) {
        progress = pr;
        view = imageView;
        uri = file;
        width = w;
        height = h;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        /* 重い処理 */
        return decodeScaledBitmap(uri, width, height);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {

        // A null result from an unreadable file leaves the view's current image as it was, but the
        // progress bar is still hidden.
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        }

        /* Visibleの状態を元に戻す */
        if (progress != null) {
            /* 消す */
            progress.setVisibility(View.GONE);
        }

        view = null;
        progress = null;
    }

    /**
     * サンプリングを行いBitmap生成
     * @param path PATH
     * @param screenWidth 表示領域Width
     * @param screenHeight 表示領域Height
     * @return Bitmap
     */
    private Bitmap decodeScaledBitmap(String path, int screenWidth, int screenHeight) {

        Bitmap bitmap = null;

        /* 画像のサイズとタイプ情報を得る */
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions. outWidth and outHeight stay 0 when the file
        // cannot be decoded, which skips the second pass and returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;

        /* 大きすぎる場合は読み込めないので、サンプルサイズを設定 */
        if (imageWidth != 0 && imageHeight != 0) {

            int sampleSize;
            int resizeWidth;
            int resizeHeight;

            // A wider display area is filled by width, otherwise by height. Example: a 4000x3000
            // image in a 1920x1080 area gives sampleSize round(3000/1080)=3 and a 1920x1440 target
            // that keeps the image's aspect ratio.
            if (screenWidth > screenHeight) {
                sampleSize = Math.round((float) imageHeight / screenHeight);
                resizeWidth = screenWidth;
                resizeHeight = screenWidth * imageHeight / imageWidth;

            } else {
                sampleSize = Math.round((float) imageWidth / screenWidth);
                resizeWidth = screenHeight * imageWidth / imageHeight;
                resizeHeight = screenHeight;
            }

            // BitmapFactory treats inSampleSize values below 1 as 1, so an image smaller than the
            // area rounds to 0 and decodes at full size.
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;

            Bitmap decodeScale = BitmapFactory.decodeFile(path, options);

            // extractThumbnail scales and centre-crops the decoded bitmap to the computed target
            // size.
            bitmap = ThumbnailUtils.extractThumbnail(decodeScale, resizeWidth, resizeHeight);
        }

        return bitmap;
    }
}
