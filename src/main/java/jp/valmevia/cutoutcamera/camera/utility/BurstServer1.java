package jp.valmevia.cutoutcamera.camera.utility;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jp.valmevia.cutoutcamera.include.DEBUG;
import jp.valmevia.cutoutcamera.utility.SAFUtil;
import jp.valmevia.cutoutcamera.utility.Trap;

/**
 * Runnable that compresses one raw YUV frame to JPEG and saves it under the save location in a
 * folder named by the base name.
 */
public class BurstServer1 implements Runnable {
    private Context context;
    private byte[] _data;
    private String _baseName;
    private String _numberSuffix;
    private String dirSave;
    private int _number;
    private int format, width, height, quality;
    private Callback callback;

    public interface Callback {
        void onBurstServer1Complete(int number, String path);
    }

    public BurstServer1(Context context, byte[] data, int format, int width, int height, int quality, String baseName, int number, Callback callback) {
        this.context = context;
        this.callback = callback;
        this._data = data;
        this._baseName = baseName;
        this._number = number;
        // Two-digit zero-padded suffix, so number 3 gives "_03" and burst files sort in order;
        // numbers of 100 or more give three digits.
        this._numberSuffix = String.format("_%02d", number);

        this.dirSave = Setting.loadSaveLocation(context);
        // Each burst goes into its own subfolder named after the base name.
        this.dirSave += File.separator + baseName;
        this.format = format;
        this.width = width;
        this.height = height;
        this.quality = quality;
    }

    /**
     * Create parent directory to save picture.
     *
     * @param context ApplicationContext
     * @param basename Directory name under the save location
     * @return true:directory exists or was made. false:error.
     */
    public static boolean createDirectory(Context context, String basename) {
        String path = Setting.loadSaveLocation(context);
        File fd = new File(path, basename);
        if (fd.exists()) {
            return true;
        }

        // Plain paths are made directly; external storage paths go through SAF.
        if (!SAFUtil.isExternalStorage(path)) {
            return fd.mkdirs();
        } else {
            // On API 19 SAF paths are refused, matching the check in run.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                return false;
            }

            return SAFUtil.makePath(context, fd.getPath());
        }
    }

    /**
     * Start save thread.
     */
    @Override
    public void run() {
        String path;
        // Is SAF
        if (SAFUtil.isExternalStorage(dirSave)) {
            // Android 4.4 is not support SAF
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                // API 19 has no SAF, so the frame is dropped and no callback is made.
                new Trap();
                return;
            }

            path = savePictureSAF(_data, format, width, height, quality);
        } else {
            path = savePicture(_data, format, width, height, quality);
        }

        // On failure the references are still cleared, but the callback is never told.
        if (path == null) {
            context = null;
            callback = null;
            return;
        }

        // The gallery is registered before the callback, so listeners see a path already inserted
        // in MediaStore.
        registerGallery(path);
        if (callback!=null) callback.onBurstServer1Complete(_number, path);

        // Clearing the references stops the finished runnable from holding the Context or callback
        // alive.
        callback = null;
        context = null;
    }


    /**
     * Write JPEG picture file.
     *
     * @param data Image data
     * @param format Image format
     * @param width Image width
     * @param height Image height
     * @param quality JPEG quality
     * @return null is error, otherwise it returns file path
     */
    private String savePicture(byte[] data, int format, int width, int height, int quality) {
        File fd = new File(this.dirSave);
        if (!fd.exists()) {
            // A failed mkdirs aborts the save; without this the stream open would fail later
            // anyway.
            if (!fd.mkdirs()) {
                return null;
            }
        }

        String fname = _baseName + _numberSuffix + ".jpg";
        String path = fd.getPath() + File.separator + fname;
        File file = new File(path);

        // The format must be one YuvImage accepts (NV21 or YUY2), and data must match width and
        // height.
        YuvImage yuv = new YuvImage(data, format, width, height, null);
        Rect rect = new Rect(0, 0, width, height);

        try {
            FileOutputStream fos = new FileOutputStream(file);
            yuv.compressToJpeg(rect, quality, fos);
            // The stream is closed only on success; an exception from compressToJpeg leaves it
            // open.
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return path;
    }

    /**
     * Write JPEG picture file through SAF.
     *
     * @param data Image data
     * @param format Image format
     * @param width Image width
     * @param height Image height
     * @param quality JPEG quality
     * @return null is error, otherwise it returns file path
     */
    private String savePictureSAF(byte[] data, int format, int width, int height, int quality) {
        String fname = _baseName + _numberSuffix + ".jpg";
        // The returned path is the logical folder path, not the document URI.
        String path = dirSave + File.separator + fname;
        DEBUG.out(path, fname);

        DocumentFile df = SAFUtil.createJpegFile(context, path);
        if (df == null) {
            return null;
        }

        YuvImage yuv = new YuvImage(data, format, width, height, null);
        Rect rect = new Rect(0, 0, width, height);
        DEBUG.out(df.getUri());

        try {
            OutputStream os = context.getContentResolver().openOutputStream(df.getUri());
            yuv.compressToJpeg(rect, quality, os);
            os.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return path;
    }

    /**
     * Register JPEG to Android gallery.
     *
     * @param path JPEG file path
     */
    private void registerGallery(String path) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.DATA, path);
        // Uses the DATA column path, so the file must be on a path MediaStore can read.
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
}
