package jp.valmevia.cutoutcamera.camera.utility;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Back ground burst thread to save picture
 */
@RequiresApi(api = Build.VERSION_CODES.KITKAT)
public class BurstServer2 implements Runnable {
    /**
     * Writes JPEG bytes that are already encoded into DCIM/Camera/baseName.
     */
    private ContentResolver contentResolver;
    private byte[] _data;
    private String _baseName;
    private int _number;
    public static final String CAMERA_DIR = "Camera";
    private String _numberSuffix;
    private Callback callback;

    public interface Callback {
        void onBurstServer2Complete(int number, String path);
    }

    /**
     * Constructor
     *
     * @param context Context
     * @param image Captured JPEG data
     * @param baseName Base picture file name
     * @param number Burst number
     * @param callback Callback
     */
    public BurstServer2(Context context, byte[] image, String baseName, int number, Callback callback) {
        contentResolver = context.getContentResolver();
        this._data = image;
        this._baseName = baseName;
        this._numberSuffix = String.format("_%02d", number);
        this._number = number;
        this.callback = callback;
    }

    /**
     * save picture thread
     */
    @Override
    public void run() {
        String path = savePicture(_data);
        // On failure no callback fires and the references are kept.
        if (path == null) return;

        registerGallery(path);
        if (callback!=null) callback.onBurstServer2Complete(_number, path);

        callback = null;

        contentResolver = null;
    }

    /**
     * Write JPEG picture file.
     *
     * @param image byte array of JPEG bytes
     * @return null is error, otherwise it returns file path
     */
    private String savePicture(byte[] image) {
        File pictDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // The base name is used both as folder name and file prefix, e.g. "A" gives
        // DCIM/Camera/A/A_01.jpg.
        File dir = new File(pictDir,  CAMERA_DIR + File.separator + _baseName);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return null;
            }
        }

        String fname = _baseName + _numberSuffix + ".jpg";
        String path = dir.getPath() + File.separator + fname;
        File file = new File(path);

        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(image);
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
        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Convert image to JPEG byte array.
     * 1. JPEG format: the data is returned as is.
     * 2. YUV_420_888 format: the data is converted through NV21 to JPEG.
     * Other formats return null.
     *
     * @param img Image
     * @return Image data.
     */
    public static byte[] imageToByteArray(Image img) {
        byte[] data = null;
        if (img.getFormat() == ImageFormat.JPEG) {
            ByteBuffer buf = img.getPlanes()[0].getBuffer();
            // Uses the buffer capacity, so any padding after the JPEG data is copied too.
            data = new byte[buf.capacity()];
            buf.get(data);
        } else if (img.getFormat() == ImageFormat.YUV_420_888) {
            // Any format other than JPEG or YUV_420_888 leaves data null.
            data = NV21toJPEG(YUV_420_888toNV21(img), img.getWidth(), img.getHeight());
        }
        return data;
    }

    /**
     * Convert YUV_420_888 to NV21
     *
     * @param img YUV_420_888 image
     * @return byte array of NV21 image
     */
    private static byte[] YUV_420_888toNV21(Image img) {
        // Rows are read at their row stride and chroma samples at their pixel stride, so padded
        // or planar layouts give the same packed NV21: width x height Y, then V,U pairs.
        ByteBuffer bufY = img.getPlanes()[0].getBuffer();
        ByteBuffer bufU = img.getPlanes()[1].getBuffer();
        ByteBuffer bufV = img.getPlanes()[2].getBuffer();

        int width = img.getWidth();
        int height = img.getHeight();
        int sizeY = width * height;

        byte[] data = new byte[sizeY + sizeY / 2];

        for (int row = 0; row < height; row++) {
            bufY.position(row * img.getPlanes()[0].getRowStride());
            bufY.get(data, row * width, width);
        }
        // NV21 puts V before U in each pair; U and V share their strides.
        int rowStride = img.getPlanes()[1].getRowStride();
        int pixelStride = img.getPlanes()[1].getPixelStride();
        int pos = sizeY;
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                int i = row * rowStride + col * pixelStride;
                data[pos++] = bufV.get(i);
                data[pos++] = bufU.get(i);
            }
        }

        return data;
    }

    /**
     * Convert NV21 image to JPEG.
     *
     * @param nv21 NV21 image
     * @param width Image width
     * @param height Image height
     * @return JPEG image data
     */
    private static byte[] NV21toJPEG(byte[] nv21, int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        YuvImage image = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
        // Always encodes at quality 100, whatever JPEG quality the camera uses.
        image.compressToJpeg(new Rect(0, 0, width, height), 100, out);
        return out.toByteArray();
    }
}
