/*
 * Creates a small video-frame thumbnail on a background thread and sets it on an ImageView. It
 * then hides an optional ProgressBar and drops both view references, so each instance runs once.
 */
package jp.valmevia.cutoutcamera.camera.utility;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class PostVideo extends AsyncTask<Void, Void, Bitmap>{

    private ImageView view;
    private ProgressBar progress;
    private String uri;

    public PostVideo(ImageView imageView, String file, ProgressBar pr) {
        progress = pr;
        view = imageView;
        uri = file;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        /* 重い処理 */
        return getThumbnail(uri);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {

        // There is no null check here: when no thumbnail can be made, null is set and the view
        // shows no image.
        view.setImageBitmap(bitmap);

        /* Visibleの状態を元に戻す */
        if (progress != null) {
            /* 消す */
            progress.setVisibility(View.GONE);
        }

        view = null;
        progress = null;
    }

    private Bitmap getThumbnail(String path) {

        // MICRO_KIND asks for the smallest, square thumbnail size.
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
    }

}
