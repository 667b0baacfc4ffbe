/*
 * Records camera2 video into an MP4 under DCIM/Setting.CAMERA_DIR, using a MediaRecorder fed
 * through a Surface. Calls must run in order. prepare configures the recorder and returns the
 * path, getSurface hands the recorder's input surface to the capture session, start begins
 * recording, and stop finishes, registers the file with MediaStore and reports completion. The
 * recorder, path and callback fields are shared across these calls, and stopForce releases the
 * recorder and clears the callback. Limit and error events from MediaRecorder become Callback
 * calls.
 */
package jp.valmevia.cutoutcamera.camera.utility;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.valmevia.cutoutcamera.camera.type.Size;
import jp.valmevia.cutoutcamera.include.DEBUG;

/**
 * 動画をセーブするクラス
 * camera2用
 * </p>
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class VideoServer2 implements MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {

    /**
     * 1024³ = 1,073,741,824 bytes, reported through onInfo when reached.
     */
    private static final long MAX_FILESIZE = 1024L * 1024L * 1024L;
    /**
     * 600,000 ms, reported through onInfo when reached.
     */
    private static final int MAX_DURATION = 1000 * 60 * 10;

    private MediaRecorder mediaRecorder;
    private String filePath;
    private Callback callback;      //コールバック

    /**
     * Returns the output path, or null when prepare throws, after deleting any file already
     * created and releasing the recorder.
     */
    public String prepare(Size backResolution, int totalFps, int desiredOrientation, Callback callback) {
        // Frame rate is fixed at 30 below; totalFps is not used here.

        //遷移先を覚える
        this.callback = callback;

        DEBUG.out("video prepare");

        int videoEncoder = MediaRecorder.VideoEncoder.H264;

        // The destination is always the public DCIM directory; there is no SAF branch here.
        File dirDcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File dirCamera = new File(dirDcim, Setting.CAMERA_DIR);
        String fileName = makeFileName(dirCamera) + ".mp4";
        String filePath = dirCamera.getPath() + File.separator + fileName;
        this.filePath = filePath;
        File fileNew = new File(filePath);

        //recorderを設定
        MediaRecorder recorder = new MediaRecorder();
        mediaRecorder = recorder;

        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);         //MIC、CAMCORDER、VOICE_RECOGNITION
        // With the SURFACE source, frames arrive through getSurface rather than from a Camera
        // object, so no camera lock handling is involved.
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);      //DEFAULT、CAMERA、SURFACE

        //H264とAACはmp4の時
        //Default、THREE_GPP、MPEG_4
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);    //MPEG_4

        recorder.setVideoSize(backResolution.width, backResolution.height);
        recorder.setVideoFrameRate(30);

        // 10,000,000 bits per second, about 10 Mbit/s.
        recorder.setVideoEncodingBitRate(10000000);

        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);       //AMR_NB、AMR_WB、AAC
        recorder.setVideoEncoder(videoEncoder);    //H263、H264

        recorder.setOrientationHint(desiredOrientation);           //回転
        recorder.setOnInfoListener(this);                               //callback設定
        recorder.setOnErrorListener(this);                              //異常終了の通知
        recorder.setMaxDuration(MAX_DURATION);                          //10分
        recorder.setMaxFileSize(MAX_FILESIZE);                          //1GB

        // The output path must be set before prepare.
        recorder.setOutputFile(filePath);

        try {
            recorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();

            if (fileNew.exists()) fileNew.delete();
            stopForce();
            return null;
        }

        return filePath;
    }

    /**
     * The surface exists only after prepare succeeded; when prepare failed, mediaRecorder is null
     * here.
     */
    public Surface getSurface() {
        return mediaRecorder.getSurface();
    }

    /**
     * If start fails the file is deleted and the recorder released, and the caller is told
     * through onVideoServer2Abnormal, because this method returns void.
     */
    public void start() {
        DEBUG.out("video start");

        File fileNew = new File(filePath);
        try {
            mediaRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            if (fileNew.exists()) fileNew.delete();
            abnormal();
        }
    }

    /**
     * A RuntimeException from stop (for example when stopped right after start) deletes the
     * unfinished file; the recorder is released either way.
     */
    public void stop(Context context) {
        if (null != mediaRecorder) {
            //正常終了のstopはこちらで呼ぶ
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
                new File(filePath).delete();
            }

            // The recorder is reset and released here whether or not stop threw, so the later
            // stopForce only clears the callback.
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }

        // After a failed stop the file was deleted, so no MediaStore row is added, yet the
        // completion callback below still runs.
        if (new File(filePath).exists()) registerGallery(context, filePath);

        if (null != callback) callback.onVideoServer2Complete();

        //2つの場所で使うので、どちらかで解放
        stopForce();
    }

    /**
     * Can run more than once: the null check guards the recorder, and clearing callback keeps
     * later events from reaching the listener.
     */
    private void stopForce() {
        if (null != mediaRecorder) {
            mediaRecorder.reset();
            mediaRecorder.release();
        }
        mediaRecorder = null;
        callback = null;
    }

    //容量制限による強制終了時にコールされる
    private void limit() {
        if (null != callback) callback.onVideoServer2Limit();
    }

    //異常による強制終了時にコールされる
    private void abnormal() {
        if (null != callback) callback.onVideoServer2Abnormal();
        stopForce();
    }

    private void registerGallery(Context context, String filePath) {
        //ギャラリーに登録
        ContentValues v = new ContentValues();
        v.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        v.put(MediaStore.Video.Media.DATA, filePath);
        ContentResolver c = context.getContentResolver();
        c.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
    }

    /**
     * The same naming rules as VideoServer.makeFileName, checked in dir.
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

    @Override
    public void onError(MediaRecorder mediaRecorder, int what, int extra) {
        //異常終了
        abnormal();
    }

    /**
     * Completion comes from stop, limit from onInfo, and abnormal from onError or a failed start.
     */
    public interface Callback {
        void onVideoServer2Complete();

        void onVideoServer2Limit();

        void onVideoServer2Abnormal();
    }

}
