/*
 * Writes one JPEG byte array to the configured save folder and is meant to run as a Runnable off
 * the caller's thread. The constructor reads the save location from Setting and tries to create
 * that folder. run then picks a plain File write for internal paths or a SAF document write for
 * external storage, adds the result to the MediaStore, and reports the path through the callback.
 * A null path means the save failed, and no callback is made. run clears context and callback when
 * it finishes, so each instance saves only once.
 */
package jp.valmevia.cutoutcamera.camera.utility;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.valmevia.cutoutcamera.utility.SAFUtil;
import jp.valmevia.cutoutcamera.utility.Trap;

/**
 * 写真保存時のスレッド
 */
public class PictureServer implements Runnable {

    /**
     * Called on whatever thread executed run, not necessarily the UI thread, and only when the
     * picture was written.
     */
    public interface Callback {
        /**
         * 保存終了時に呼ばれる
         * @param uri 保存場所
         */
        void onPictureServerComplete(String uri);
    }

    private Context context;
    /**
     * Held by reference and written out as-is; the bytes are not copied or checked to be JPEG.
     */
    private byte [] _data;
    private Callback callback;
    private String dirSave;

    /**
     * 写真データ保存のコンストラクタ
     * @param context {@link Context}
     * @param data JPEG生データ
     * @param callback {@link PictureServer.Callback}
     */
    public PictureServer(Context context, byte[] data, Callback callback) {

        this.context = context;
        this._data = data;
        this.callback = callback;

        /* 保存先はとりあえずデフォルトのもの（パスを決定し、パスが無ければ作成する） */
        dirSave = Setting.loadSaveLocation(context);
        // The boolean result is ignored. savePicture retries mkdirs later, while the SAF write
        // path has no such retry.
        createDirectory(context, dirSave);
    }

    /**
     * 渡されたディレクトリを作成する
     * @param context {@link Context}
     * @param dirPath 作成するディレクトリ
     * @return 正否
     */
    private boolean createDirectory(Context context, String dirPath) {

        File dir = new File(dirPath);
        // Checks existence first, then branches: internal paths use mkdirs, external ones go
        // through SAFUtil.makePath, and external storage on API 19 always yields false.
        if (dir.exists()) {
            /* 既にあるなら終了 */
            return true;
        } else if (!SAFUtil.isExternalStorage(dirPath)) {
            /* 内部は通常のFile APIで作成 */
            return dir.mkdirs();
        } else {
            /* SAF */
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {

                /* KitKat では未サポート */

                return false;
            } else {
                /* Lollipop 以降はこれでOK */
                return  SAFUtil.makePath(context, dirPath);
            }
        }
    }

    @Override
    public void run() {

        String uri;

        // The same storage test as in createDirectory decides the write method, so a path
        // classified as external is never opened with FileOutputStream.
        if (SAFUtil.isExternalStorage(dirSave)) {
        /* ExternalStorage */

            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {

                /* KitKat(4.4)では外部ストレージへの保存を無効とする */
                new Trap();
                // Returns before the cleanup below, so on API 19 with external storage the
                // callback is never invoked and context and callback stay referenced.
                return;

            } else {
                /* Lollipopより有効に */
                uri = savePictureSAF(_data);
            }

        } else {
        /* Internal Storage */

            uri = savePicture(_data);
        }

        // On failure, references are dropped without notifying, so callers see no completion for a
        // failed save.
        if (uri == null) {
            context = null;
            callback = null;
        } else {

            /* 全てのギャラリーApp用 */
            registerGallery(uri);

            // Cleared only after registerGallery, which still needs the ContentResolver.
            context = null;

            if (callback != null) {
                callback.onPictureServerComplete(uri);
            }
            callback = null;
        }
    }

    /**
     * 写真を指定の場所に保存
     * @param data JPEG生データ
     * @return 保存したURI
     */
    private String savePicture(byte[] data) {

        String uri;

        /* 保存先にアクセスする */
        File dir = new File(dirSave);

        // mkdirs is retried here in case the constructor's attempt failed. A null result marks
        // failure for run.
        if (!dir.exists() && !dir.mkdirs()) {
            uri = null;

        } else {

            /* ファイル名（拡張子なし）を作成 */
            String name = makeFileName(dirSave, ".jpg");

            // The result path is dirSave, a separator, and the name plus .jpg. This plain path,
            // not a content URI, is what run registers and reports.
            String jpeg = name + ".jpg";

            /* 保存する場所 */
            uri = dir.getPath() + File.separator + jpeg;

            /* 保存するファイル */
            File file = new File(uri);

            // Any open or write exception turns the result into null, so run skips gallery
            // registration and the callback.
            try (FileOutputStream os = new FileOutputStream(file)) {

                os.write(data);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                uri = null;

            } catch (IOException e) {
                e.printStackTrace();
                uri = null;
            }
        }

        return uri;
    }

    /**
     * Lollipopで有効となったSAFを使用して書き込み
     * @param data JPEG生データ
     * @return 保存したURI
     */
    private String savePictureSAF(byte[] data) {

        String uri;

        /* ファイル名（拡張子なし）を作成 */
        String name = makeFileName(dirSave, ".jpg");

        String jpeg = name + ".jpg";

        /* 保存する場所 */
        uri = dirSave + File.separator + jpeg;

        // SAFUtil.createJpegFile receives the full path string. A null DocumentFile means the file
        // could not be created, and the save fails.
        DocumentFile df = SAFUtil.createJpegFile(context, uri);

        if (df == null) {
            uri = null;
        } else {

            // Writes through the ContentResolver using the document's content Uri, while the
            // method still returns the plain path built above.
            try (OutputStream os = context.getContentResolver().openOutputStream(df.getUri())) {

                os.write(data);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                uri = null;

            } catch (IOException e) {
                e.printStackTrace();
                uri = null;
            }
        }

        return uri;
    }

    /**
     * 写真の保存をギャラリーアプリに対して行う
     * @param uri URI
     */
    private void registerGallery(String uri) {
        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // DATA is set to the file path so the MediaStore row points at the saved file; the Uri
        // returned by insert is not used.
        values.put(MediaStore.Images.Media.DATA, uri);

        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * ファイル名を作成
     * @param dir 保存先
     * @param extension 呼び出し側が付ける拡張子（フォルダは""）
     * @return ファイル名
     */
    @SuppressLint("SimpleDateFormat")
    public static String makeFileName(String dir, String extension) {

        // Second-resolution timestamp pattern: two-digit year, month, day, an underscore, then
        // hour, minute and second. A second save in the same second finds the first in dir and
        // gets a counter.
        SimpleDateFormat fmt = new SimpleDateFormat("yyMMdd_HHmmss");
        Date date = null;
        String name;

        /* 現在時間を名前に */
        date = new Date(System.currentTimeMillis());
        name = fmt.format(date);

        /* ユニークでなければ連番を追加 */
        int count = 1;

        while (new File(dir, name + extension).exists()) {

            date = new Date(System.currentTimeMillis());

            // Each retry re-reads the clock and appends the counter, so the first retry gives
            // name_1, then name_2 and so on. On the pass that sets _61, count reaches 62 and the
            // name is replaced by the millisecond time plus ms, which is returned without an
            // existence check.
            name = fmt.format(date) + "_" + count++;

            /* 万一の無限ループ対策 */
            if (count > 61) {

                /* ミリ秒で保存 */
                name = System.currentTimeMillis() + "ms";
                break;
            }
        }

        return name;
    }
}
