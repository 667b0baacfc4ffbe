/*
 * Records video from a camera1 Camera into an MP4 with MediaRecorder. It writes either to a plain
 * file path or, for storage reached through SAF, to a descriptor opened on a DocumentFile. start
 * builds and starts the recorder and returns the chosen path; stop finishes it, registers the file
 * with MediaStore and reports completion. Both share the recorder, path, save directory,
 * descriptor and callback fields. Recorder info and error events arrive through the listener
 * methods and become Callback calls, and stopForce is where the recorder, descriptor and callback
 * are released on both failure and normal stop.
 */
package jp.valmevia.cutoutcamera.camera.utility;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.valmevia.cutoutcamera.camera.type.Size;
import jp.valmevia.cutoutcamera.include.DEBUG;
import jp.valmevia.cutoutcamera.utility.SAFUtil;
import jp.valmevia.cutoutcamera.utility.Trap;

/**
 * 動画をセーブするクラス
 * camera1用でAPI19でもSAF非対応
 * </p>
 */
public class VideoServer implements MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {

    /**
     * 1024³ = 1,073,741,824 bytes; reaching it raises MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED in
     * onInfo.
     */
    private static final long MAX_FILESIZE = 1024L * 1024L * 1024L;
    /**
     * 600,000 ms; reaching it raises MEDIA_RECORDER_INFO_MAX_DURATION_REACHED in onInfo.
     */
    private static final int MAX_DURATION = 1000 * 60 * 10;

    /**
     * Non-null only between start and stopForce; stop treats null as nothing to stop and skips
     * MediaRecorder.stop.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Path chosen by the last start; stop and clean use it to register or delete the file, and it
     * keeps its value even when start returns null.
     */
    private String filePath;
    private String dirSave;         //保存場所
    private Callback callback;      //コールバック
    /**
     * Set only when the destination is SAF storage; stopForce closes and clears it.
     */
    private ParcelFileDescriptor pfd;   //SAFの書き込み先

    /**
     * Returns the path being recorded, or null when the output cannot be set, prepare throws or
     * start throws. Each failure locks the camera again, deletes the partial file and releases the
     * recorder.
     */
    public String start(Context context, Camera camera, Size backResolution, int totalFps, int desiredOrientation, Callback callback) {
        //保存先と遷移先を覚える
        dirSave = Setting.loadSaveLocation(context);
        this.callback = callback;

        DEBUG.out("video start");

        // The name is checked against the save directory, e.g. 240101_120000.mp4, and the path is
        // that directory, a separator and the name.
        File file = new File(dirSave);
        String fileName = makeFileName(file) + ".mp4";
        String filePath = file.getPath() + File.separator + fileName;
        this.filePath = filePath;

        //recorderを設定
        MediaRecorder recorder = new MediaRecorder();
        mediaRecorder = recorder;
        // Camera.unlock must come before setCamera so MediaRecorder can take the camera; every
        // failure branch below calls lock to hand it back.
        camera.unlock();

        // MediaRecorder needs its sources set before the output format, and the format before
        // size, rate and encoders; reordering these setters makes them throw
        // IllegalStateException.
        recorder.setCamera(camera);
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);         //MIC、CAMCORDER、VOICE_RECOGNITION
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);      //DEFAULT、CAMERA

        //H264とAACはmp4の時
        //Default、THREE_GPP、MPEG_4
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);    //MPEG_4

        recorder.setVideoSize(backResolution.width, backResolution.height);
        recorder.setVideoFrameRate(30);

        // 3,000,000 bits per second, about 3 Mbit/s.
        recorder.setVideoEncodingBitRate(3000000);

        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);       //AMR_NB、AMR_WB、AAC
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);       //H263、H264

        recorder.setOrientationHint(desiredOrientation);           //回転
        recorder.setOnInfoListener(this);                               //callback設定
        recorder.setOnErrorListener(this);                              //異常終了の通知
        recorder.setMaxDuration(MAX_DURATION);                          //10分
        recorder.setMaxFileSize(MAX_FILESIZE);                          //1GB

        try {
            // The output must be set before prepare; false means no destination was opened, so the
            // recorder is released without preparing.
            if (!setOutputFile(context, recorder, filePath)) {
                camera.lock();
                clean(context, filePath);
                stopForce();
                return null;
            }
            recorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            camera.lock();
            clean(context, filePath);
            stopForce();
            return null;
        }

        try {
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            camera.lock();
            clean(context, filePath);
            stopForce();
            // Only the local is cleared, so the caller gets null while the field still holds the
            // path.
            filePath = null;
        }

        return filePath;
    }

    //動画の保存場所を設定
    private boolean setOutputFile(Context context, MediaRecorder recorder, String path) {
        if (!SAFUtil.isExternalStorage(dirSave)) {
            recorder.setOutputFile(path);
        }
        else {
            //保存場所がSAF
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                new Trap();
                return false;
            }
            DocumentFile file = SAFUtil.createFile(context, path, ".mp4");
            if (file == null) return false;
            FileDescriptor fd = null;
            try {
                pfd = context.getContentResolver().openFileDescriptor(file.getUri(), "w");
                // The ParcelFileDescriptor stays open while the recorder writes through fd, and
                // stopForce closes it.
                fd = pfd.getFileDescriptor();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            recorder.setOutputFile(fd);
        }

        return true;
    }

    //異常によるやり直し
    private void clean(Context context, String filePath) {
        File file = new File(filePath);
        if (!SAFUtil.isExternalStorage(dirSave)) {
            if (file.exists()) file.delete();
        }
        else {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                new Trap();
            }
            else {
                SAFUtil.deleteFile(context, filePath);
            }
        }
    }

    /**
     * A RuntimeException from stop (for example when stopped right after start) deletes the
     * unfinished file, releases the recorder and locks the camera again, without gallery
     * registration or the callback.
     */
    public void stop(Context context, Camera camera) {
        if (null != mediaRecorder) {
            //正常終了のstopはこちらで呼ぶ
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
                clean(context, filePath);
                stopForce();
                if (camera != null) camera.lock();
                return;
            }
        }

        // Existence is checked on the plain path; registration inserts a MediaStore row pointing
        // at it.
        if (new File(filePath).exists()) registerGallery(context, filePath);

        // Runs before stopForce, which nulls callback, so completion is reported once for the
        // start that set it.
        if (null != callback) callback.onVideoServerComplete();

        //2つの場所で使うので、どちらかで解放
        stopForce();

        //カメラをロックし直す
        if (camera != null) camera.lock();
    }

    /**
     * Safe to call repeatedly: it checks for null, then clears the recorder, its SAF descriptor
     * and the callback so later events reach no listener.
     */
    private void stopForce() {
        if (null != mediaRecorder) {
            mediaRecorder.reset();
            mediaRecorder.release();
        }
        mediaRecorder = null;
        if (null != pfd) {
            try {
                pfd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        pfd = null;
        callback = null;
    }

    //容量制限による強制終了時にコールされる
    private void limit() {
        if (null != callback) callback.onVideoServerLimit();
    }

    //異常による強制終了時にコールされる
    private void abnormal() {
        if (null != callback) callback.onVideoServerAbnormal();
        stopForce();
    }

    /**
     * Inserts a MediaStore video row with the MIME type and file path so the gallery lists the
     * file; the returned Uri is not kept.
     */
    private void registerGallery(Context context, String filePath) {
        //ギャラリーに登録
        ContentValues v = new ContentValues();
        v.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        v.put(MediaStore.Video.Media.DATA, filePath);
        ContentResolver c = context.getContentResolver();
        c.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
    }

    /**
     * Names take the form yyMMdd_HHmmss, then _1 to _61 when dir already holds that name + .mp4,
     * then epoch milliseconds + "ms" once n passes 60.
     */
    private String makeFileName(File dir) {
        SimpleDateFormat format = new SimpleDateFormat("yyMMdd_HHmmss");
        String fileName = format.format(new Date(System.currentTimeMillis()));
        int n = 1;
        while (new File(dir, fileName + ".mp4").exists()) {
            fileName = format.format(new Date(System.currentTimeMillis())) + "_" + n;
            if (n > 60) {
                fileName = System.currentTimeMillis() + "ms";
                break;
            }
            n++;
        }

        return fileName;
    }

    /**
     * Both limits take the same path; other what codes are ignored.
     */
    @Override
    public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        //容量制限によるストップ
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) limit();
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) limit();
    }

    /**
     * Any error triggers abnormal, whatever the what and extra values.
     */
    @Override
    public void onError(MediaRecorder mediaRecorder, int what, int extra) {
        //異常終了
        abnormal();
    }

    /**
     * Completion comes from stop, limit from onInfo, and abnormal from onError.
     */
    public interface Callback {
        void onVideoServerComplete();

        void onVideoServerLimit();

        void onVideoServerAbnormal();
    }

}
