/*
 * Runs the legacy android.hardware.Camera API behind a TextureView. When the surface appears, it
 * starts a burst HandlerThread, opens the current camera, applies default parameters and starts
 * the preview; when the surface is destroyed, it releases all of it. Picture size, video size and
 * frame rate are kept per camera index, and each size change also picks a preview size of the same
 * aspect ratio and resizes the view to fit the display. Stills go through autofocus and
 * takePicture to PictureServer, bursts copy preview frames to BurstServer1 on the burst thread,
 * and video goes through VideoServer. Flags such as captureProgress, focusProgress, burstProgress
 * and videoState keep these operations from overlapping.
 */
package jp.valmevia.cutoutcamera.camera.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.valmevia.cutoutcamera.camera.callback.CameraCallback;
import jp.valmevia.cutoutcamera.camera.callback.FaceCallback;
import jp.valmevia.cutoutcamera.camera.popup.PopupCapture;
import jp.valmevia.cutoutcamera.camera.type.Fps;
import jp.valmevia.cutoutcamera.camera.type.FpsRange;
import jp.valmevia.cutoutcamera.camera.type.Size;
import jp.valmevia.cutoutcamera.camera.utility.BurstServer1;
import jp.valmevia.cutoutcamera.camera.utility.CameraInterface;
import jp.valmevia.cutoutcamera.camera.utility.DetectOrientation;
import jp.valmevia.cutoutcamera.camera.utility.ICamera;
import jp.valmevia.cutoutcamera.camera.utility.PictureServer;
import jp.valmevia.cutoutcamera.camera.utility.Setting;
import jp.valmevia.cutoutcamera.camera.utility.VideoServer;
import jp.valmevia.cutoutcamera.include.DEBUG;

/**
 * The camera, the orientation detector, the picture, video and burst servers, face detection and
 * the location manager all call back into this single object, so their handlers share its fields.
 */
public class Camera1View extends CameraView
        implements TextureView.SurfaceTextureListener, CameraInterface,
        Camera.PictureCallback, Camera.PreviewCallback, Camera.AutoFocusCallback,
        DetectOrientation.DetectOrientationListener, PictureServer.Callback,
        VideoServer.Callback, BurstServer1.Callback, Camera.FaceDetectionListener,
        LocationListener {
    // 顔認識機能有効フラグ
    private final static boolean FACE_DETECT = true;

    /**
     * Null until open() and again after close(); many methods below use it without a null check,
     * so they must only run while the surface is available.
     */
    private Camera camera;
    /**
     * Index passed to Camera.open and used for the per-camera arrays; index 0 alone may autofocus,
     * and index 1 gets mirrored rotation values.
     */
    private int currentCamera;
    private CameraCallback cameraCallback;
    /**
     * Set by capture() and cleared in onPictureTaken; while it is true, capture() does nothing and
     * setTouchFocus returns null.
     */
    private boolean captureProgress;
    /**
     * True from the moment an autofocus with a callback is started until it is cancelled or
     * autoFocus(null) runs.
     */
    private boolean focusProgress;
    /**
     * Assigned only in open(), and only to true, when the camera reports at least one focus area.
     */
    private boolean touchFocusAvailable;
    private PopupCapture popupCapture;

    // 顔認識コールバック
    private static FaceCallback faceCallback;

    // 動画サーバー
    private VideoServer videoServer;

    // 撮影中の回転角
    private int currentOrientation;

    // 動画状態
    private int videoState;
    /**
     * In the shown code videoState only moves between STOP and ACTIVE, in videoStart and
     * videoStop.
     */
    private final int STATE_VIDEO_STOP = 0;
    private final int STATE_VIDEO_PREPARE = 1;
    private final int STATE_VIDEO_ACTIVE = 2;

    // 連写
    private Handler burstHandler;
    /**
     * A new thread is created each time the surface becomes available and is quit in release();
     * burstHandler posts the frame savers onto its looper so encoding runs off the UI thread.
     */
    private HandlerThread burstThread;
    private String burstName;
    private int burstNumber;
    /**
     * Replaced by the saved setting in burstInit; onPreviewFrame stops at this count and
     * onBurstServer1Complete compares saved counts against it.
     */
    private int burstMaxCount = 10; // 最大連写数
    private boolean burstProgress;
    private long burstTime;
    private int jpegQuality;
    private int previewFormat;

    // オートフォーカス
    private boolean autoFocus = true;

    // ISO
    private String key_iso_values = "iso-values";
    /**
     * Default parameter key names; isoKeys() overwrites both when the flattened parameters contain
     * a matching "...iso-...values" key.
     */
    private String key_iso = "iso";
    // プレビュー解像度
    private List<Size> previewList = new ArrayList<Size>();
    /**
     * Parallel to previewList: entry i holds width/height of previewList.get(i).
     */
    private List<Float> previewRatio = new ArrayList<Float>();

    // ロケーション
    private boolean locationEnable;
    private LocationManager locationManager;
    private Location location;
    /**
     * The last non-torch flash mode, kept so that torch(false) can put it back.
     */
    private String flashMode;

    // 連写サイズ
    private Size burstSize = new Size();

    // 写真動画モード
    private boolean isPicture = true;
    /**
     * Tracked so that startPreview() starts face detection only when the preview goes from stopped
     * to started.
     */
    private boolean isPreviewing = false;

    // 解像度設定
    private Size[] pictureSize;
    /**
     * One entry per camera; the entries are updated in place with set(), so references handed out
     * (such as the head of videoSizeList) follow later changes.
     */
    private Size[] videoSize;
    // フレームレート設定
    private Fps[] fpsPreview;

    // ディスプレイサイズ
    private int displayWidth;
    private int displayHeight;
    /**
     * Read once in the constructor; it picks a display orientation of 90 or 0 and decides whether
     * setPreview inverts the aspect ratio.
     */
    private int configOrientation;

    /**
     * Sizes the per-camera arrays by the device's camera count and seeds every picture and video
     * entry with the display size in landscape order, e.g. a 1080x1920 display gives 1920x1080.
     * Frame rate entries stay null until setup or switchCamera fills them.
     */
    public Camera1View(Context context, AttributeSet attrs) {
        super(context, attrs);

        int sideCount = Camera.getNumberOfCameras();
        pictureSize = new Size[sideCount];
        videoSize = new Size[sideCount];
        fpsPreview = new Fps[sideCount];
        setSurfaceTextureListener(this);

        displayWidth = getResources().getDisplayMetrics().widthPixels;
        displayHeight = getResources().getDisplayMetrics().heightPixels;
        configOrientation = getResources().getConfiguration().orientation;

        int w = displayWidth;
        int h = displayHeight;
        Size s;
        if (w > h)
            s = new Size(w, h);
        else
            s = new Size(h, w);
        for (int i = 0; i < pictureSize.length; i ++) {
            pictureSize[i] = new Size(s.width, s.height);
            videoSize[i] = new Size(s.width, s.height);
        }

        // インスタンスが生成されたら、常にデバイスの傾きを検知開始する
        DetectOrientation.addListener(this);
    }

    /**
     * カメラをオープンします
     */
    private void openCamera(int cameraNumber) {
        camera = Camera.open(cameraNumber);
        // When the camera can detect faces, a null face list is sent first to clear any earlier
        // result; the boolean tells the listener whether camera 0 is in use.
        if (camera.getParameters().getMaxNumDetectedFaces() > 0) {
            if (faceCallback != null) {
                faceCallback.onFaceDetection1(null, currentCamera == 0);
            }
        }

        // 画面の向きを取得
        DetectOrientation.flash();
    }

    /**
     * 顔認識機能を有効化します
     */
    private void prepareFaceDetection() {
        // Face detection starts only when the camera reports a non-zero face count; an exception
        // from startFaceDetection is printed and the preview keeps running.
        if (FACE_DETECT) {
            // 最大顔認識数
            if (camera.getParameters().getMaxNumDetectedFaces() != 0) {
                // 顔認識開始
                try {
                    camera.setFaceDetectionListener(this);
                    camera.startFaceDetection();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * プレビュー開始
     */
    private void startPreview() {
        // The flag is read before _startPreview sets it to true, so face detection is started only
        // on the first start after a stop. onPictureTaken calls _startPreview directly and skips
        // this step.
        boolean wasPreviewing = isPreviewing;
        _startPreview();
        if (!wasPreviewing) {
            // プレビュー開始時、最初だけ実行
            prepareFaceDetection();
        }
    }

    private void _startPreview() {
        camera.startPreview();
        isPreviewing = true;
    }

    private void _stopPreview() {
        camera.stopPreview();
        isPreviewing = false;
    }

    /**
     * カメラリソースを解放します
     */
    public void release() {
        // close() comes first so that recording and preview stop and the camera is released before
        // the burst is cancelled and its thread is quit.
        DEBUG.out("CameraView release");
        close();

        // 撮影キャンセル
        burstCancel();
        if (burstThread != null) burstThread.quit();
        burstThread = null;
        burstHandler = null;
        DEBUG.out("CameraView release exit");
    }

    /* サーフェイス ------------------------------------------------------------------------------ */

    @Override
    public void setCallback(CameraCallback callback) {
        cameraCallback = callback;
    }

    /**
     * 顔認識イベントの受け口
     */
    public static void setFaceCallback(FaceCallback callback) {
        faceCallback = callback;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        DEBUG.out("onSurfaceTextureAvailable");
        // スレッド作成
        burstThread = new HandlerThread("CameraBurstThread");
        burstThread.start();
        burstHandler = new Handler(burstThread.getLooper());

        open();
        setup();
        ICamera.attachCamera(this);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        DEBUG.out("onSurfaceTextureSizeChanged");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        DEBUG.out("onSurfaceTextureDestroyed");
        release();
        // Returning true lets the TextureView release the SurfaceTexture itself once the camera is
        // released.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private void close() {
        // Recording is stopped, then face detection and the preview, and only then is the camera
        // released. The field is nulled in any case, so the next open() opens a new camera.
        if (camera != null) {
            videoStop();
            camera.setFaceDetectionListener(null);
            _stopPreview();
            camera.release();
        }
        camera = null;
    }

    private void open() {
        DEBUG.out("open");
        // Reuses a camera that is still open, e.g. when videoStart reopens after close(), which
        // has already nulled the field.
        if (camera == null) {
            openCamera(currentCamera);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            disableShutterSound();

        // 画像の回転角を補正
        if (configOrientation == Configuration.ORIENTATION_PORTRAIT)
            camera.setDisplayOrientation(90);
        else
            camera.setDisplayOrientation(0);

        // プレビュー画像指定
        try {
            // An IOException while attaching the texture is only printed, and open() carries on.
            camera.setPreviewTexture(getSurfaceTexture());
        } catch (IOException e) {
            e.printStackTrace();
        }

        Camera.Parameters p = camera.getParameters();
        // Also resolves this camera's picture and video sizes, from saved values or from the
        // display size.
        if (p.getMaxNumFocusAreas() > 0)
            touchFocusAvailable = true;

        // 現在の解像度を取得
        initResolution(currentCamera);
    }

    /**
     * Resolves the ISO keys first so that isoList and iso use the right names. It then turns on
     * stabilisation where supported, forces JPEG at quality 100, sets the frame rate to the widest
     * supported range, and applies the stored picture size, which also chooses the preview size
     * and starts the preview.
     */
    private void setup() {
        DEBUG.out("setup");
        isoKeys();
        Camera.Parameters p = camera.getParameters();
        if (p.isVideoStabilizationSupported())
            p.setVideoStabilization(true); // 手ブレ補正
        camera.setParameters(p);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            disableShutterSound();

        // ピクチャーフォーマット
        setJpegQuality(100);

        // fps取得
        fpsPreview[currentCamera] = new Fps(fpsInit());

        // 初期解像度設定
        pictureSize(pictureSize[currentCamera]);

        // プレビュー開始
        startPreview();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void disableShutterSound() {
        // シャッター音を無効化
        Camera.CameraInfo i = new Camera.CameraInfo();
        Camera.getCameraInfo(currentCamera, i);
        if (i.canDisableShutterSound) camera.enableShutterSound(false);
    }

    /**
     * Logs each key=value pair of the flattened camera parameters on its own line.
     */
    private void info(Camera.Parameters p) {
        String [] s = p.flatten().split(";");
        for (String t : s)
            DEBUG.out(t);
    }

    /**
     * Uses the saved size for the given camera when one is loaded; otherwise it picks one with
     * checkResolution against the display size in landscape order. The results are copied into the
     * existing array entries, and the picture size is returned.
     */
    private Size initResolution(int number) {
        int w = displayWidth;
        int h = displayHeight;
        DEBUG.out("display size", w, h);
        Size s;
        if (w > h)
            s = new Size(w, h);
        else
            s = new Size(h, w);
        Size pictureSize = loadPictureSize(number);
        Size videoSize = loadVideoSize(number);
        if (null == pictureSize) pictureSize = checkResolution(pictureSizeList(), s.width, s.height);
        if (null == videoSize) videoSize = checkResolution(videoSizeList(), s.width, s.height);
        this.pictureSize[number].set(pictureSize);
        this.videoSize[number].set(videoSize);
        return pictureSize;
    }

    /**
     * Drops the current-value entry that the list methods put at index 0, keys the remaining sizes
     * by area (equal areas keep the last one), and walks them from smallest to largest. Sizes
     * below the display area become the candidate. At the first size at or above it, the candidate
     * is kept only if its aspect ratio is wider. Example for a 1920x1080 display: 1280x720 then
     * 2048x1536 gives 1280x720 (1.78 > 1.33); 1600x1200 then 2048x1536 gives 2048x1536 (1.33 is
     * not greater). If no size reaches the display area, the display size itself is returned.
     */
    private Size checkResolution(List<Size> list, int w, int h) {
        // 解像度を調べる
        int wh = w * h;

        // マップとしてセット
        HashMap<Integer, Size> sizeMap = new HashMap<Integer, Size>();
        // 先頭の現在値を除く
        list.remove(0);
        for (Size s : list) {
            sizeMap.put(s.width * s.height, s);
        }

        // キーのセット
        Object[] keys = sizeMap.keySet().toArray();

        // 値を昇順にソート
        Arrays.sort(keys);

        // 画面サイズに合ったサイズを選ぶ
        Size defaultSize = new Size(1, 1);
        // Before any size is taken, the candidate is 1x1, so if the smallest size already reaches
        // the display area it wins whenever its width is at least its height.
        for (Object k : keys) {
            int i = (int) k;
            Size s = sizeMap.get(k);
            if (i < wh) {
                defaultSize = s;
            } else {
                // ここでアスペクト比を決める
                if (defaultSize.width / (float) defaultSize.height > s.width / (float) s.height) {
                    // 既にdefaultSizeにはいい感じのサイズが入っているため
                } else {
                    // 今のが丁度いいのでそのまま設定
                    defaultSize = s;
                }
                return defaultSize;
            }
        }

        // 画面サイズ以上の解像度がない場合は画面サイズ
        defaultSize = new Size(w, h);
        return defaultSize;
    }

    /**
     * 前面/背面カメラの切替を行います
     */
    @Override
    public  void switchCamera() {
        // Steps through camera indices and wraps to 0, e.g. with two cameras 0, 1, 0.
        int n = Camera.getNumberOfCameras() - 1;
        currentCamera ++;
        if (currentCamera > n)
            currentCamera = 0;

        // カメラを開いて、プレビュー開始
        close();
        open();

        // 左右反転対策
        int rotation = currentOrientation;
        // currentOrientation holds the unmirrored angle; for camera 1, 90 is applied as 270 and
        // 270 as 90, while 0 and 180 pass through.
        if (currentCamera == 1) {
            if (rotation == 90) rotation = 270;
            else if (rotation == 270) rotation = 90;
        }
        setRotation(rotation);

        // A camera used for the first time has no frame rate yet, so it gets the widest supported
        // range.
        if (fpsPreview[currentCamera] == null)
            fpsPreview[currentCamera] = new Fps(fpsInit());

        // Reapplies the size and frame rate of the current mode to the new camera. Listeners are
        // told about the switch only after the preview has restarted.
        if (isPicture) attachPicture();
        else attachVideo();
        startPreview();

        if (cameraCallback != null)
            cameraCallback.onCameraSwitched();
    }

    /**
     * Copies the platform sizes into this package's Size type in the same order.
     */
    private List<Size> size(List<Camera.Size> size) {
        List<Size> result = new ArrayList<>();
        for (Camera.Size i : size) {
            result.add(new Size(i.width, i.height));
        }
        return result;
    }

    /**
     * Rebuilds previewList from largest to smallest area; supported sizes with the same area
     * collapse into one entry, and the ratio list is rebuilt to match.
     */
    private void previewList() {
        Camera.Parameters p = camera.getParameters();
        List<Camera.Size> sizes = p.getSupportedPreviewSizes();
        previewList.clear();
        previewRatio.clear();

        // 大きい順にソート
        HashMap<Integer, Size> sizeMap = new HashMap<Integer, Size>();

        // List<Size>に変換
        List<Size> a = size(sizes);

        // マップとしてセット
        for (Size s : a)
            sizeMap.put(s.width * s.height, s);

        // キーのセット
        Object[] keys = sizeMap.keySet().toArray();

        // 値を降順にソート
        Arrays.sort(keys, Collections.reverseOrder());

        for (Object k : keys) {
            Size s = sizeMap.get(k);
            previewList.add(s);
        }

        for (Size s : previewList) {
            previewRatio.add((float) s.width / s.height);
        }
    }

    // サイズより調整用プレビューサイズを選択
    private Size setPreview(Size size) {
        // The first exact ratio match in descending order is the largest preview with the same
        // shape. Equal fractions give equal floats, so 4000x3000 matches 1440x1080. With no match,
        // the largest preview is used.
        previewList();
        float r = (float) size.width / (float) size.height;

        // 一致しなければ最大サイズ
        Size s = previewList.get(0);

        // 同じアスペクト比のサイズを探す
        int i = 0;
        for (float ratio : previewRatio) {
            if (ratio == r) {
                s = previewList.get(i);
                break;
            }

            i++;
        }

        // The preview is stopped while its size changes; any exception from restarting it is
        // ignored.
        _stopPreview();
        Camera.Parameters p = camera.getParameters();
        p.setPreviewSize(s.width, s.height);
        camera.setParameters(p);
        try {
            startPreview();
        } catch (Exception e) {
        }

        // viewのスケーリング
        // In portrait the preview is turned 90 degrees, so the view takes the inverse ratio.
        if (configOrientation == Configuration.ORIENTATION_PORTRAIT) r = 1 / r;
        // The view fills the display width, and only if that is too tall is it fitted to the
        // height. Example for a 1920x1080 landscape display with r = 4/3: h = 1440 > 1080, so the
        // view becomes 1440x1080. For a 1080x1920 portrait display, r becomes 0.75, giving
        // 1080x1440.
        int sw = displayWidth;
        int sh = displayHeight;
        int w = sw;
        int h = (int) (sw / r);

        if (h > sh) {
            w = (int) (sh * r);
            h = sh;
        }
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = w;
        lp.height = h;
        setLayoutParams(lp);

        // The returned size is the view's layout size, not the preview size.
        return new Size(w, h);
    }

    @Override
    public List<Size> pictureSizeList() {
        Camera.Parameters p = camera.getParameters();
        List<Camera.Size> sizes = p.getSupportedPictureSizes();
        // The current picture size is put at index 0 of the supported list; checkResolution
        // removes it again before choosing.
        sizes.add(0, p.getPictureSize());

        // List<Size>に変換
        List<Size> a = size(sizes);
        return a;
    }

    @Override
    public void pictureSize(Size size) {
        // If the camera rejects the size, the method returns before storing or saving it and
        // before touching the preview, so the previous size stays in effect.
        Camera.Parameters p = camera.getParameters();
        p.setPictureSize(size.width, size.height);

        try {
            camera.setParameters(p);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Stores the size for the current camera and saves it. It then picks a preview of the same
        // ratio and reports both the picture size and the view size.
        setPictureSize(size);

        // プレビューを同じ比率で選択
        Size s = setPreview(size);

        // 解像度変更を通知
        if (cameraCallback != null)
            cameraCallback.onCameraPictureSizeChanged(size, s);
    }

    private Size getPictureSize() {
        return pictureSize[currentCamera];
    }

    private void setPictureSize(Size size) {
        pictureSize[currentCamera].set(size);
        savePictureSize(size, currentCamera);
    }

    @Override
    public void attachPicture() {
        // Switching to picture mode reapplies the stored picture size, with its preview and view
        // size, and the camera's stored frame rate.
        isPicture = true;

        // 解像度をセット
        pictureSize(getPictureSize());

        // fpsをセット
        _setFps(fpsPreview[currentCamera]);
    }

    @Override
    public List<Size> videoSizeList() {
        Camera.Parameters p = camera.getParameters();
        // When the camera returns null here (video and preview share sizes), the preview sizes are
        // offered instead.
        List<Camera.Size> sizes = p.getSupportedVideoSizes();

        // サポートがない場合はプレビューサイズ一覧で代用
        if (sizes == null)
            sizes = p.getSupportedPreviewSizes();

        // List<Size>に変換
        List<Size> a = size(sizes);

        // 現在値を先頭にセットしておく
        a.add(0, getVideoSize());
        // Index 0 is the stored array entry itself, not a copy.
        return a;
    }

    @Override
    public void videoSize(Size size) {
        // Unlike pictureSize, no camera parameter is set here; the size is stored for videoStart
        // to hand to VideoServer, and only the preview and view are adjusted.
        setVideoSize(size);

        // プレビューを同じ比率で選択
        Size s = setPreview(size);

        // 解像度変更を通知
        if (cameraCallback != null)
            cameraCallback.onCameraVideoSizeChanged(size, s);
    }

    private Size getVideoSize() {
        return videoSize[currentCamera];
    }

    private void setVideoSize(Size size) {
        videoSize[currentCamera].set(size);
        saveVideoSize(size, currentCamera);
    }

    @Override
    public void attachVideo() {
        isPicture = false;

        // 解像度をセット
        videoSize(getVideoSize());

        // fpsをセット
        _setFps(fpsPreview[currentCamera]);
    }

    /**
     * Takes min and max from the supported preview ranges and aims at the max.
     */
    private Fps fpsInit() {
        FpsRange f = getFps();
        return new Fps(f.min, f.max, f.max);
    }

    @Override
    public int getFpsCurrent() {
        return fpsPreview[currentCamera].value;
    }

    @Override
    public FpsRange getFps() {
        Camera.Parameters p = camera.getParameters();
        return new FpsRange(p.getSupportedPreviewFpsRange());
    }

    @Override
    public void setFps(int fps) {
        // Passing one value as min, max and target asks for a fixed frame rate.
        fpsPreview[currentCamera].set(fps, fps, fps);
        _setFps(fpsPreview[currentCamera]);
    }

    @Override
    public void setFps(int min, int max, int fps) {
        fpsPreview[currentCamera].set(min, max, fps);
        _setFps(fpsPreview[currentCamera]);
    }

    private void _setFps(Fps fps) {
        DEBUG.out("FPS set", fps.min, fps.max, fps.value);
        Camera.Parameters p = camera.getParameters();
        // Only min and max reach the camera; the target value is read by videoStart.
        p.setPreviewFpsRange(fps.min, fps.max);
        camera.setParameters(p);
    }

    @Override
    public List<String> effectList() {
        Camera.Parameters p = camera.getParameters();
        List<String> a = p.getSupportedColorEffects();
        // The current colour effect is inserted at index 0 of the list the parameters returned.
        a.add(0, p.getColorEffect());
        return a;
    }

    @Override
    public void effect(String value) {
        Camera.Parameters p = camera.getParameters();
        p.setColorEffect(value);
        camera.setParameters(p);
    }

    public void isoKeys() {
        Camera.Parameters params = camera.getParameters();
        String flat = params.flatten();
        // Takes the first semicolon-separated field that contains "iso-" and later ends in
        // "values". From "iso-values=auto,100" the key is "iso-values" and the value key "iso";
        // "iso-mode-values" would give "iso-mode", which the check below maps back to "iso".
        Pattern p = Pattern.compile("[^;]*iso-[^;]*values");
        Matcher matcher = p.matcher(flat);
        if(matcher.find()){
            String key = matcher.group();
            String [] s = key.split("-values");
            key_iso_values = key;
            key_iso = s[0];
            if (key.equals("iso-mode-values"))
                key_iso = "iso";
        }
    }

    @Override
    public List<String> isoList() {
        Camera.Parameters p = camera.getParameters();
        String v = p.get(key_iso_values);
        List<String> a;
        // Returns null when the camera has no such key; otherwise the comma-separated values, with
        // the current value first.
        if (null == v) {
            a = null;
        } else {
            String [] s = v.split(",");
            a = new ArrayList<String>(Arrays.asList(s));
            a.add(0, p.get(key_iso));
        }
        return a;
    }

    @Override
    public void iso(String value) {
        Camera.Parameters p = camera.getParameters();
        DEBUG.out("ISO", value);
        p.set(key_iso, value);
        camera.setParameters(p);
    }

    @Override
    public List<Long> exposureTimeRange() {
        // No manual exposure time is offered through this camera path: the range is null and the
        // setter ignores its input.
        return null;
    }

    @Override
    public void exposureTime(long ns) {
    }

    @Override
    public List<Float> exposureList() {
        Camera.Parameters p = camera.getParameters();
        // The list holds current, max, min and step. The first three are compensation indices, and
        // step is the EV per index, e.g. min -12, max 12 and step 1/6 span ±2 EV.
        Float max = (float) p.getMaxExposureCompensation();
        Float min = (float) p.getMinExposureCompensation();
        Float step = p.getExposureCompensationStep();
        Float[] values = {max, min, step};
        List<Float> a = new ArrayList<Float>(Arrays.asList(values));
        a.add(0, (float) p.getExposureCompensation());
        return a;
    }

    @Override
    public void exposure(float value) {
        DEBUG.out("exposure", value);
        Camera.Parameters p = camera.getParameters();
        // The value is truncated to an index, so 2.7 becomes 2.
        p.setExposureCompensation((int) value);
        camera.setParameters(p);
    }

    @Override
    public void autoExposureLock(boolean lock) {
        Camera.Parameters p = camera.getParameters();
        // The lock is applied only where supported; the log line records both the request and the
        // support.
        if (p.isAutoExposureLockSupported()) {
            p.setAutoExposureLock(lock);
            camera.setParameters(p);
        }
        DEBUG.out("auto exposure", lock, p.isAutoExposureLockSupported());
    }

    @Override
    public boolean autoExposureLock() {
        Camera.Parameters p = camera.getParameters();
        return p.getAutoExposureLock();
    }

    @Override
    public boolean isAutoExposureLockSupported() {
        Camera.Parameters p = camera.getParameters();
        return p.isAutoExposureLockSupported();
    }

    @Override
    public List<String> whiteBalanceList() {
        Camera.Parameters p = camera.getParameters();
        List<String> a = p.getSupportedWhiteBalance();
        a.add(0, p.getWhiteBalance());
        return a;
    }

    @Override
    public void whiteBalance(String value) {
        Camera.Parameters p = camera.getParameters();
        p.setWhiteBalance(value);
        camera.setParameters(p);
        DEBUG.out("White balance", value, p.getWhiteBalance());
    }

    @Override
    public void autoWhiteBalanceLock(boolean lock) {
        Camera.Parameters p = camera.getParameters();
        // Same pattern as the exposure lock: nothing is set on cameras without support.
        if (p.isAutoWhiteBalanceLockSupported()) {
            p.setAutoWhiteBalanceLock(lock);
            camera.setParameters(p);

        }
        DEBUG.out("auto White balance", lock, p.isAutoWhiteBalanceLockSupported());
    }

    @Override
    public boolean autoWhiteBalanceLock() {
        Camera.Parameters p = camera.getParameters();
        return p.getAutoWhiteBalanceLock();
    }

    @Override
    public boolean isAutoWhiteBalanceLockSupported() {
        Camera.Parameters p = camera.getParameters();
        return p.isAutoWhiteBalanceLockSupported();
    }

    @Override
    public List<String> sceneModeList() {
        Camera.Parameters p = camera.getParameters();
        List<String> a = p.getSupportedSceneModes();
        // A camera without scene modes gets an empty list with no current-value entry.
        if (a == null) {
            a = new ArrayList<>();
        } else {
            a.add(0, p.getSceneMode());
        }
        return a;
    }

    @Override
    public void sceneMode(String value) {
        Camera.Parameters p = camera.getParameters();
        p.setSceneMode(value);
        camera.setParameters(p);
        DEBUG.out("Scene mode", value);
    }

    @Override
    public List<Integer> zoomList() {
        List<Integer> list;
        // Returns null when no camera is open. Ratios are in hundredths (100 means 1x), and
        // zoom(int) takes an index into this list.
        if (null == camera) {
            list = null;
        } else {
            Camera.Parameters p = camera.getParameters();
            list = p.getZoomRatios();
        }
        return list;
    }

    @Override
    public void zoom(int value) {
        // Any exception from setting the zoom index is ignored.
        try {
            Camera.Parameters p = camera.getParameters();
            p.setZoom(value);
            camera.setParameters(p);
        } catch (Exception e) {
        }
    }

    @Override
    public List<String> focusModeList() {
        Camera.Parameters p = camera.getParameters();
        List<String> a = p.getSupportedFocusModes();
        // The current focus mode is inserted at index 0 of the supported list.
        a.add(0, p.getFocusMode());
        return a;
    }

    @Override
    public void focusMode(String value) {
        Camera.Parameters p = camera.getParameters();
        p.setFocusMode(value);
        camera.setParameters(p);
        DEBUG.out("Focus mode", value);
    }

    @Override
    public List<String> flashModeList() {
        List<String> a;
        if (null == camera) {
            a = null;
        } else {
            Camera.Parameters p = camera.getParameters();
            // Null when the camera has no flash. Otherwise the current mode is cached for
            // torch(false) and put at index 0.
            a = p.getSupportedFlashModes();
            if (a != null) {
                flashMode = p.getFlashMode();
                a.add(0, flashMode);
            }
        }
        return a;
    }

    @Override
    public void flashMode(FLASH_MODE mode) {
        Camera.Parameters p = camera.getParameters();
        String modeName = Camera.Parameters.FLASH_MODE_AUTO;
        // Any enum value not listed keeps FLASH_MODE_AUTO.
        switch (mode) {
            case FLASH_AUTO:
                modeName = Camera.Parameters.FLASH_MODE_AUTO;
                break;
            case FLASH_OFF:
                modeName = Camera.Parameters.FLASH_MODE_OFF;
                break;
            case FLASH_ON:
                modeName = Camera.Parameters.FLASH_MODE_ON;
                break;
            case FLASH_RED_EYE:
                modeName = Camera.Parameters.FLASH_MODE_RED_EYE;
                break;
        }
        p.setFlashMode(modeName);
        camera.setParameters(p);
        flashMode = modeName;
        DEBUG.out("flash mode", modeName);
    }

    @Override
    public void torch(boolean enable) {
        Camera.Parameters p = camera.getParameters();
        String modeName;
        // Turning the torch off restores the last mode cached by flashModeList or flashMode(); any
        // exception from setParameters is ignored.
        if (enable) modeName = Camera.Parameters.FLASH_MODE_TORCH;
        else modeName = flashMode;
        p.setFlashMode(modeName);
        try {
            camera.setParameters(p);
        } catch (Exception e) {
        }
    }

    @Override
    public int getJpegQuality() {
        Camera.Parameters p = camera.getParameters();
        DEBUG.out("getJpegQuality", p.getJpegQuality());
        return p.getJpegQuality();
    }

    @Override
    public void setJpegQuality(int value) {
        // Also forces JPEG output; burstInit reads the quality back from the camera.
        Camera.Parameters p = camera.getParameters();
        p.setPictureFormat(ImageFormat.JPEG);
        p.setJpegQuality(value);
        camera.setParameters(p);
        jpegQuality = value;
        DEBUG.out("setJpegQuality", value);
    }

    // 撮影ボタンを押したときの処理
    @Override
    public void capture() {
        // A capture started while another is in progress is ignored until onPictureTaken clears
        // the flag.
        if (!captureProgress) {
            captureProgress = true;
            // オートフォーカスが有効かつ利用可能な場合
            if (autoFocus && autoFocusAvailable()) {
                // Any running focus is cancelled and a new one is started with this view as the
                // callback; onAutoFocus then takes the picture.
                cancelAutoFocus();
                autoFocus(this);
            } else {
                // 撮影画像を表示
                capturePreview(true);
                // Without autofocus, the current preview frame is shown as a popup and the picture
                // is taken right away.
                camera.takePicture(null, null, this);
            }
        }
    }

    // プレビュー画像
    private void capturePreview(boolean show) {
        // Any earlier popup is always dismissed; a new one is built from the view's current frame
        // only when show is true.
        if (popupCapture != null) popupCapture.dismiss();
        if (show)
            popupCapture = new PopupCapture(this, getBitmap());
        else
            popupCapture = null;
    }

    // データが写真だった時の処理
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Saving is queued on the view's message queue, and the popup is closed before listeners
        // are told.
        post(new PictureServer(getContext(), data, this));
        capturePreview(false);
        if (cameraCallback != null)
            cameraCallback.onCameraCaptured();
        // takePicture stops the preview, so it is restarted here. isPreviewing is still true, so
        // face detection is not started again.
        captureProgress = false;
        // 撮影で停止したプレビューを再開
        _startPreview();
    }

    // ファイル生成完了
    @Override
    public void onPictureServerComplete(String path) {
        // Saved stills are tagged with the last known location when location tagging is on, and
        // then the gallery listener is told.
        if (locationEnable)
            setLocation(location, path);
        if (cameraCallback != null)
            cameraCallback.onCameraGalleryChange();
    }

    // 連写関連-----------------------------------------------------------------------------

    // 連写初期化
    private boolean burstInit() {
        // Makes a new base name and reloads the burst count. It snapshots JPEG quality, preview
        // format and preview size so that buffers and encoders match the frames. The burst starts
        // only if BurstServer1 can create the directory.
        burstName = PictureServer.makeFileName(Setting.loadSaveLocation(getContext()), "");
        burstNumber = 0;
        burstTime = System.currentTimeMillis();
        burstMaxCount = Setting.loadBurstCount(getContext());

        Camera.Parameters p = camera.getParameters();
        jpegQuality = p.getJpegQuality();
        previewFormat = p.getPreviewFormat();

        burstSize.width = p.getPreviewSize().width;
        burstSize.height = p.getPreviewSize().height;
        return BurstServer1.createDirectory(getContext(), burstName);
    }

    /**
     * 連写を開始します.
     */
    @Override
    public void burstStart() {
        if (!burstProgress) {
            burstProgress = true;
            // A single buffer is queued, and each frame queues the next, so the camera delivers at
            // most one frame per saved buffer. If setup fails, burstStop notifies listeners.
            if (burstInit()) {
                camera.setPreviewCallbackWithBuffer(this);
                camera.addCallbackBuffer(makeBurstBuffer());
            } else
                burstStop();// エラー時
        }
    }

    /**
     * 連写を停止します.
     */
    @Override
    public void burstStop() {
        // Clears the frame callback, logs the elapsed time and notifies listeners before clearing
        // the flag.
        camera.setPreviewCallback(null);
        DEBUG.out("time :", System.currentTimeMillis() - burstTime);

        // 停止通知
        if (cameraCallback != null)
            cameraCallback.onCameraBurstStop();

        burstProgress = false;
    }

    // 連写終了
    @Override
    public void burstCancel() {
        // Only clears the flag, without notifying anyone; later frames are ignored by
        // onPreviewFrame.
        burstProgress = false;
    }

    public byte[] makeBurstBuffer() {
        int cw = burstSize.width;
        int ch = burstSize.height;
        int format = previewFormat;
        // Bytes = width × height × bits per pixel / 8, e.g. NV21 (12 bits) at 1280x720 gives
        // 1,382,400.
        int bufferSize = cw * ch * ImageFormat.getBitsPerPixel(format) / 8;
        return new byte[bufferSize];
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Example with a burst count of 10: frames 1 to 10 are posted, and the tenth calls
        // burstStop.
        if (burstProgress) {
            // Each frame is saved on the burst thread, numbered from 1, and a new buffer is given
            // for the next frame, since the saver still holds this one.
            burstHandler.post(new BurstServer1(getContext(), data, previewFormat, burstSize.width,
                    burstSize.height, jpegQuality, burstName, ++burstNumber, this));
            camera.addCallbackBuffer(makeBurstBuffer());
            if (cameraCallback != null)
                cameraCallback.onCameraBurstCount(burstNumber);
            // 最大連写数に達したら終了
            if (burstNumber >= burstMaxCount)
                burstStop();
        }
    }

    // ファイル生成完了
    @Override
    public void onBurstServer1Complete(int count, String path) {
        // Each saved frame is tagged with the last known location when location tagging is on.
        if (locationEnable)
            setLocation(location, path);
        // The gallery is refreshed and the burst reported complete once, when the saved count
        // reaches the burst count loaded in burstInit.
        if (count == burstMaxCount) // 連写終了時に一回だけ
            // ギャラリーアップデート
            if (cameraCallback != null) {
                cameraCallback.onCameraGalleryChange();
                cameraCallback.onCameraBurstComplete();
            }
    }

    /**
     * オートフォーカスを設定します。trueを設定すると撮影時に自動的にオートフォーカスが行われます。
     */
    @Override
    public void autoFocus(boolean enable) {
        // Only sets the flag that capture() and onAutoFocus check; no focus is started here.
        autoFocus = enable;
        DEBUG.out("autoFocus", enable);
    }

    /**
     * オートフォーカス可否を返します。
     */
    @Override
    public boolean autoFocusAvailable() {
        // なぜか前面カメラではonAutoFocusが呼ばれない
        return currentCamera == 0;
    }

    /**
     * フォーカス完了時に呼ばれます。撮影中であれば撮影を行います。
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // 一度フォーカスしたら、自動で解除
        autoFocus(null);

        // autoFocus(null) above has already cleared focusProgress before listeners are told.
        if (cameraCallback != null)
            cameraCallback.onCameraFocused();

        DEBUG.out("onAutoFocus", success);
        // A focus started by setTouchFocus with no capture pending only notifies; a picture is
        // taken only while a capture is waiting.
        if (autoFocus && captureProgress) {
            // 撮影画像を表示
            capturePreview(true);
            camera.takePicture(null, null, this);
        }
    }

    /**
     * タッチでフォーカスをセットします.
     *
     * @param x          フォーカスを行う矩形の中心X
     * @param y          フォーカスを行う矩形の中心Y
     * @param radius     フォーカスを行う矩形の半径
     * @return 設定された矩形枠
     */
    @Override
    public Rect setTouchFocus(int x, int y, int radius) {
        // Returns null while a capture or focus is running, when no camera is open, in a fixed
        // focus mode, when the area collapses, or when the camera rejects it.
        Rect r;
        if (captureProgress || focusProgress) r = null;
        else {
            if (null == camera) r = null;
            else {
                Camera.Parameters p = camera.getParameters();
                List<Camera.Area> a = new ArrayList<Camera.Area>();
                String mode = p.getFocusMode();
                if (mode.contains("fixed")) {
                    DEBUG.out("fixed");
                    r = null;
                } else {
                    int dw = displayWidth;
                    int dh = displayHeight;
                    int pw = getWidth();
                    int ph = getHeight();

                    // 検出サイズも合わせて変更する
                    int vw = Math.round(2000f / pw * dw);
                    // Focus areas span -1000 to 1000, i.e. 2000 units, scaled by display size over
                    // view size. Example: with a 1920x1080 view on a 1920x1080 display, vw = vh =
                    // 2000.
                    int vh = Math.round(2000f / ph * dh);

                    // 中心座標補正
                    int vx = (int) ((float) (x * vw) / dw);
                    // Continuing the example, a touch at (960, 540) maps to (1000, 1000).
                    int vy = (int) ((float) (y * vh) / dh);

                    // 範囲補正
                    int vr_x = (int) ((float) (radius * vw) / dw);
                    // With radius 96, the half sizes are 100 and 177 (192000/1080 truncated).
                    int vr_y = (int) ((float) (radius * vh) / dh);

                    // 微調整
                    r = new Rect(
                            vx - vr_x,
                            vy - vr_y,
                            vx + vr_x,
                            vy + vr_y);
                    // Moving the origin to the centre turns (900, 823, 1100, 1177) into (-100,
                    // -177, 100, 177).
                    r.offset(-vw / 2, -vh / 2); // 原点補正

                    // Each edge is clamped into [-1000, 1000].
                    r.left = Math.max(r.left, -1000);
                    r.top = Math.max(r.top, -1000);
                    r.right = Math.max(r.right, -1000);
                    r.bottom = Math.max(r.bottom, -1000);

                    r.left = Math.min(r.left, 1000);
                    r.top = Math.min(r.top, 1000);
                    r.right = Math.min(r.right, 1000);
                    r.bottom = Math.min(r.bottom, 1000);

                    // A rect clamped to zero width or height, such as one lying wholly past an
                    // edge, is dropped.
                    if ((r.left >= r.right) || (r.top >= r.bottom)) {
                        r = null;
                    } else {
                        // A single area with the highest weight of 1000.
                        a.add(new Camera.Area(r, 1000));
                        p.setFocusAreas(a);
                        try {
                            camera.setParameters(p);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }

                        // フォーカスセット
                        cancelAutoFocus();
                        // A focus started here goes through onAutoFocus, which takes a picture
                        // only if a capture is waiting.
                        autoFocus(this);
                    }
                }
            }
        }
        return r;
    }

    @Override
    public boolean touchFocusAvailable() {
        return touchFocusAvailable;
    }

    /**
     * オートフォーカスを実行します.
     *
     * @param callback コールバック
     */
    private void autoFocus(Camera.AutoFocusCallback callback) {
        // focusProgress is true exactly when a callback is given; passing null clears it.
        if (callback != null) focusProgress = true;
        else focusProgress = false;
        camera.autoFocus(callback);
    }

    /**
     * オートフォーカスをキャンセルします.
     */
    private void cancelAutoFocus() {
        camera.cancelAutoFocus();
        focusProgress = false;
    }

    /**
     * 動画の録画を開始します.
     *
     * @return ファイル名（フルパス） エラーの場合はnull、録画中の場合は空文字が返ります
     */
    @Override
    public String videoStart() {
        String path;

        // Returns "" while recording, null when the server fails to start, and the file path
        // otherwise. On failure, the camera is closed and reopened to recover; the reopened camera
        // takes back the closed one's parameters, and its size, frame rate and preview are set
        // again.
        if (videoState != STATE_VIDEO_STOP) {
            path = "";
        } else {
            // Recording uses the stored video size and frame rate for this camera and the
            // unmirrored orientation.
            Size s = videoSize[currentCamera];
            videoServer = new VideoServer();
            path = videoServer.start(getContext(), camera, s,
                    fpsPreview[currentCamera].value, currentOrientation, this);
            videoState = STATE_VIDEO_ACTIVE;
            if (path == null) {
                Camera.Parameters p = camera.getParameters();
                // videoState was already set to ACTIVE, so videoStop resets it to STOP before the
                // camera is reopened.
                videoStop();
                close();
                open();
                camera.setParameters(p);
                if (isPicture) attachPicture();
                else attachVideo();
            }
        }
        return path;
    }

    /**
     * 動画の録画を停止します.
     *
     * @return trueが返って来ると録画終了
     */
    @Override
    public boolean videoStop() {
        boolean stopped = false;
        // Does nothing and returns false unless recording is active, which is why close() can call
        // it at any time.
        if (videoState == STATE_VIDEO_ACTIVE) {
            if (videoServer != null)
                videoServer.stop(getContext(), camera);
            videoServer = null;
            videoState = STATE_VIDEO_STOP;
            stopped = true;
        }
        return stopped;
    }

    @Override
    public void onVideoServerComplete() {
        if (cameraCallback != null)
            cameraCallback.onCameraGalleryChange();
    }

    @Override
    public void onVideoServerLimit() {
        // When the server reports its limit, recording is stopped as if the user had stopped it.
        videoStop();
    }

    @Override
    public void onVideoServerAbnormal() {
        // Drops the server reference, so a later videoStop skips calling stop on it.
        videoServer = null;
    }

    /**
     * Only the configuration callback below acts on orientation.
     */
    @Override
    public void onDetectOrientation(int degree) {
    }

    // 角度復帰
    @Override
    public void onDetectOrientationConfiguration(int degree) {
        if (camera != null) {
            // The detector's angle is turned the other way: 0 stays 0, and otherwise 360 - degree,
            // so 90 becomes 270. This unmirrored value is stored for video and switchCamera.
            int rotation;
            if (degree == 0) rotation = 0;
            else rotation = 360 - degree;
            currentOrientation = rotation;

            // 左右反転対策
            if (currentCamera == 1) {
                // Camera 1 swaps 90 and 270 as in switchCamera.
                if (rotation == 90) rotation = 270;
                else if (rotation == 270) rotation = 90;
            }

            setRotation(rotation);
        }
    }

    private void setRotation(int degree) {
        // 回転角度をセット
        try {
            // Sets the rotation recorded for captured pictures; any exception is ignored.
            Camera.Parameters p = camera.getParameters();
            p.setRotation(degree);
            camera.setParameters(p);
        } catch (Exception e) {
        }
    }

    // 顔認識
    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
        if (faceCallback != null) {
            // An empty result is sent as null so the listener clears its face markers.
            if (faces.length == 0) {
                faceCallback.onFaceDetection1(null, currentCamera == 0); // クリア
            } else
                faceCallback.onFaceDetection1(faces, currentCamera == 0);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        DEBUG.out("onLocationChanged");
        // Keeps the latest fix for tagging saved pictures and burst frames.
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
