/*
 * Stores camera settings in the default SharedPreferences through SettingBase and supplies
 * defaults when nothing is saved. Resolutions are kept as width,height text, and the save folder
 * defaults to the Camera folder under public DCIM. PictureServer reads that folder through
 * loadSaveLocation.
 */
package jp.valmevia.cutoutcamera.camera.utility;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import jp.valmevia.cutoutcamera.R;
import jp.valmevia.cutoutcamera.camera.type.Size;

/**
 * アプリ用のSharedPreferences
 */
public class Setting extends SettingBase {

    /* デフォルトの保存用ディレクトリ */
    public static final File DCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    public static final String CAMERA_DIR = "Camera";
    /**
     * Evaluated once at class load from the public DCIM directory.
     */
    public static final String HOME_DIR = new File(DCIM, CAMERA_DIR).toString();

    /* キー名 */
    private static final String KEY_GALLERY_NAME = "keyGalleryName";
    private static final String KEY_SAVE_LOCATION = "keySaveLocation";

    public static void saveResolution(Context context, String key, Size size) {

        // Example: a 1920 by 1080 Size is stored as 1920,1080.
        String resolution = size.width + "," + size.height;

        saveString(context, key, resolution);
    }

    public static Size loadResolution(Context context, String key) {

        Size size;

        String resolution = loadString(context, key, "");

        // An unset key returns null. A stored value without a comma, or with non-numeric parts,
        // throws from the array indexing or from parseInt.
        if (resolution.equals("")) {

            size = null;

        } else {

            String [] p = resolution.split(",");

            int width = Integer.parseInt(p[0]);
            int height = Integer.parseInt(p[1]);

            size = new Size(width, height);
        }

        return size;
    }

    public static int loadBurstCount(Context context) {

        // Nothing saves another count, so this is the burst maximum Camera1View starts with.
        int count = 10;

        return count;
    }

    public static void saveGalleryName(Context context, String info) {
        saveString(context, KEY_GALLERY_NAME, info);
    }

    public static String loadGalleryName(Context context) {

        // Defaults to the bare folder name Camera, not the full HOME_DIR path.
        return loadString(context, KEY_GALLERY_NAME, Setting.CAMERA_DIR);
    }

    public static boolean loadCartoonizeStrictPreview(Context context) {

        // The key comes from a string resource, so any preference screen using the same resource
        // reads and writes this entry.
        String key = context.getString(R.string.cartoonize_strict_preview_key);

        return loadBool(context, key, false);
    }

    public static String loadSaveLocation(Context context) {

        return loadString(context, KEY_SAVE_LOCATION, Setting.HOME_DIR);
    }



}
