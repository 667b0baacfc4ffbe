/*
 * Turns a saved photo into a cartoon-filtered, watermarked JPEG on a background thread and reports
 * the outcome on the UI thread. Each constructor starts an AsyncTask at once. CartoonProcess
 * writes to a file path and CartoonProcess2 writes to a content Uri, and both then add the path to
 * the MediaStore through registerGallery. After the save, a Runnable posted to the given View
 * shows a toast, calls each non-null Callback with the failure or the path, and then clears its
 * references to the view, context and callbacks. A CartoonServer instance holds no state and only
 * launches the task.
 */
package jp.valmevia.cutoutcamera.utility;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jp.valmevia.cutoutcamera.R;
import jp.valmevia.cutoutcamera.wrapper.Filter;

public class CartoonServer {
    /**
     * Both hooks are called from the posted Runnable on the UI thread with the View's context.
     * onCartoonServerComplete gets the destination path, which in the Uri variant is pathDest and
     * not the Uri.
     */
    public interface Callback {
        void onCartoonServerComplete(Context context, String path);
        void onCartoonServerFailed(Context context);
    }

    /**
     * Starts the file-path variant right away, and AsyncTask.execute belongs on the UI thread.
     * Either callback may be null, and a null callback is simply skipped.
     */
    public CartoonServer(View view, String pathDest, String pathSrc, int level, boolean portrait, Callback callback1, Callback callback2) {
        CartoonProcess process = new CartoonProcess(view, pathDest, pathSrc, level, portrait, callback1, callback2);
        process.execute();
    }

    /**
     * Starts the Uri variant. The pixels go through the ContentResolver to uriDest, while pathDest
     * is only what is registered in the gallery and passed to the callbacks.
     */
    public CartoonServer(View view, Uri uriDest, String pathDest, String pathSrc, int level, boolean portrait, Callback callback1, Callback callback2) {
        CartoonProcess2 process = new CartoonProcess2(view, uriDest, pathDest, pathSrc, level, portrait, callback1, callback2);
        process.execute();
    }

    /**
     * Holds every input the background work needs. The fields that reference UI objects are set to
     * null once the result has been reported.
     */
    private static class CartoonProcess extends AsyncTask<Void, Void, Void> {
        private Context context;
        private View view;
        private String pathDest;
        private String pathSrc;
        private int _level;
        private boolean _portrait;
        private CartoonServer.Callback callback1;
        private CartoonServer.Callback callback2;

        private Filter filter = new Filter();

        public CartoonProcess(final View view, String pathDest, String pathSrc, int level, boolean portrait, CartoonServer.Callback callback1, CartoonServer.Callback callback2) {
            // The context is read from the view here, on the constructing thread. It is then used
            // both on the worker thread (watermark, gallery insert) and in the posted Runnable.
            this.context = view.getContext();
            this.view = view;
            this.pathDest = pathDest;
            this.pathSrc = pathSrc;
            this._level = level;
            this._portrait = portrait;
            this.callback1 = callback1;
            this.callback2 = callback2;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // saveCartoon runs on the worker thread. view.post moves the toast and callbacks to
            // the UI thread, because a Toast cannot be shown from this Looper-less worker thread.
            if(!this.saveCartoon()){
                view.post(new Runnable(){
                    @Override
                    public void run() {
                        String message = context.getString(R.string.save_failed);
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        if (callback1 != null) { callback1.onCartoonServerFailed(context); }
                        if (callback2 != null) { callback2.onCartoonServerFailed(context); }
                        // Dropping these references after reporting keeps the finished task from
                        // holding the View, its context or the callbacks. The Runnable runs once,
                        // so nothing reads them afterwards.
                        callback1 = null;
                        callback2 = null;
                        view = null;
                        context = null;
                    }
                });
            } else {
                // The MediaStore insert is issued on the worker thread before the post, so the
                // callbacks run after the gallery row has been requested.
                CartoonServer.registerGallery(this.context, pathDest);
                view.post(new Runnable(){
                    @Override
                    public void run() {
                        String message = context.getString(R.string.saved_file);
                        Toast.makeText(context, message + "\n" + pathDest, Toast.LENGTH_SHORT).show();
                        if (callback1 != null) { callback1.onCartoonServerComplete(context, pathDest); }
                        if (callback2 != null) { callback2.onCartoonServerComplete(context, pathDest); }
                        callback1 = null;
                        callback2 = null;
                        view = null;
                        context = null;
                    }
                });
            }
            return null;
        }

        /**
         * Returns true only when the source decodes and the JPEG is written and closed. Any other
         * outcome leads to the save_failed toast.
         */
        private boolean saveCartoon() {
            boolean saved = false;

            // decodeFile returns null for a missing or undecodable file, which is a failed save.
            Bitmap srcBitmap = BitmapFactory.decodeFile(pathSrc);
            if (srcBitmap == null) {
                return saved;
            }
            // BitmapFactory returns an immutable bitmap by default. setPixels and drawing through
            // a Canvas in Watermark both need a mutable one, hence the mutable ARGB_8888 copy.
            Bitmap srcCopy = srcBitmap.copy(Bitmap.Config.ARGB_8888, true);

            // The decoded original is freed at once, so only the copy and the pixel array stay in
            // memory.
            srcBitmap.recycle();

            int width = srcCopy.getWidth();
            int height = srcCopy.getHeight();
            // The array holds one ARGB int per pixel, with rows packed at stride width. A
            // 4000×3000 photo needs 12,000,000 ints, about 48 MB, on top of the bitmap itself.
            int data[] = new int[height * width];
            srcCopy.getPixels(data, 0, width, 0, 0, width, height);
            // The filtered result is read back from data itself, which setPixels then copies into
            // the bitmap.
            this.filter.cartoon(data, width, height, _level, _portrait);
            srcCopy.setPixels(data, 0, width, 0, 0, width, height);

            // The watermark is drawn after filtering, so the text itself is not cartoon-filtered.
            Watermark.add(context, srcCopy);

            FileOutputStream fos = null;
            // FileOutputStream creates the file or truncates an existing one. If the parent
            // directory is missing it throws FileNotFoundException, an IOException, and the save
            // ends as failed.
            File file = new File(pathDest);
            try {
                fos = new FileOutputStream(file);
                // Success needs both the JPEG written and no IOException thrown.
                boolean written = srcCopy.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
                saved = written;
            } catch (IOException e) {
                e.printStackTrace();
            }

            return saved;
        }
    }

    /**
     * Follows the same flow as CartoonProcess, except that the JPEG is written to uriDest through
     * the ContentResolver. pathDest is kept only for the gallery entry and for what is reported.
     */
    private static class CartoonProcess2 extends AsyncTask<Void, Void, Void> {
        private Context context;
        private View view;
        private Uri uriDest;
        private String pathDest;
        private String pathSrc;
        private int _level;
        private boolean _portrait;
        private CartoonServer.Callback callback1;
        private CartoonServer.Callback callback2;

        private Filter filter = new Filter();

        public CartoonProcess2(final View view, Uri uriDest, String pathDest, String pathSrc, int level, boolean portrait, CartoonServer.Callback callback1, CartoonServer.Callback callback2) {
            this.context = view.getContext();
            this.view = view;
            this.uriDest = uriDest;
            this.pathDest = pathDest;
            this.pathSrc = pathSrc;
            this._level = level;
            this._portrait = portrait;
            this.callback1 = callback1;
            this.callback2 = callback2;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(!this.saveCartoon()){
                view.post(new Runnable(){
                    @Override
                    public void run() {
                        String message = context.getString(R.string.save_failed);
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        if (callback1 != null) { callback1.onCartoonServerFailed(context); }
                        if (callback2 != null) { callback2.onCartoonServerFailed(context); }
                        callback1 = null;
                        callback2 = null;
                        view = null;
                        context = null;
                    }
                });
            } else {
                // The gallery row is built from pathDest and not from uriDest. For the entry to
                // point at the written image, the caller's path has to name the same image.
                CartoonServer.registerGallery(this.context, pathDest);
                view.post(new Runnable(){
                    @Override
                    public void run() {
                        String path = pathDest;
                        String message = context.getString(R.string.saved_file);
                        Toast.makeText(context, message + "\n" + path, Toast.LENGTH_SHORT).show();
                        if (callback1 != null) { callback1.onCartoonServerComplete(context, path); }
                        if (callback2 != null) { callback2.onCartoonServerComplete(context, path); }
                        callback1 = null;
                        callback2 = null;
                        view = null;
                        context = null;
                    }
                });
            }
            return null;
        }

        /**
         * Shares the null-decode check and memory limits of CartoonProcess.saveCartoon.
         */
        private boolean saveCartoon() {
            boolean saved = false;

            Bitmap srcBitmap = BitmapFactory.decodeFile(pathSrc);
            if (srcBitmap == null) {
                return saved;
            }
            Bitmap srcCopy = srcBitmap.copy(Bitmap.Config.ARGB_8888, true);

            srcBitmap.recycle();

            int width = srcCopy.getWidth();
            int height = srcCopy.getHeight();
            int data[] = new int[height * width];
            srcCopy.getPixels(data, 0, width, 0, 0, width, height);
            this.filter.cartoon(data, width, height, _level, _portrait);
            srcCopy.setPixels(data, 0, width, 0, 0, width, height);

            Watermark.add(context, srcCopy);

            OutputStream os = null;
            try {
                // Bitmapのデータを保存
                os = context.getContentResolver().openOutputStream(uriDest);
                // Quality 100 is the top of the 0 to 100 JPEG scale, the same setting the file
                // variant uses.
                boolean written = srcCopy.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.close();
                saved = written;
            } catch (IOException e) {
                e.printStackTrace();
            }

            return saved;
        }
    }

    /**
     * Inserts a MediaStore row holding only the MIME type and the absolute path in the DATA
     * column, so media readers can list the file. The returned Uri is not kept. Both tasks call
     * this from their worker thread.
     */
    public static void registerGallery(Context context, String pathDest) {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        cv.put(MediaStore.Images.Media.DATA, pathDest);

        ContentResolver cr = context.getContentResolver();
        cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
    }
}
