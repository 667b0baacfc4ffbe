/*
 * Shows a Camera2 preview in a TextureView and takes stills, bursts and video from it. `open`
 * finds a camera by lens facing and opens it on a background HandlerThread. `openCallback` then
 * picks sizes and posts `refresh`, which builds a capture session with the texture surface and a
 * JPEG ImageReader and starts a repeating request built from `previewBuilder`. Setting methods
 * write into `previewBuilder` and reissue the repeating request; stills and bursts copy those
 * values through `previewSetting` and `captureSetting`. JPEG bytes reach `onImageAvailable` and go
 * to PictureServer or BurstServer2 on the background handler. `videoStart` swaps in a record
 * session with VideoServer2's surface, and `videoStop` rebuilds the photo session. Setters need
 * `previewBuilder` and `captureSession`, which exist only once `createPreviewSession` has run.
 */
package jp.valmevia.cutoutcamera.camera.view;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.util.Range;
import android.view.Surface;
import android.view.TextureView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.valmevia.cutoutcamera.camera.callback.CameraCallback;
import jp.valmevia.cutoutcamera.camera.callback.FaceCallback;
import jp.valmevia.cutoutcamera.camera.popup.PopupCapture;
import jp.valmevia.cutoutcamera.camera.type.Fps;
import jp.valmevia.cutoutcamera.camera.type.FpsRange;
import jp.valmevia.cutoutcamera.camera.type.Size;
import jp.valmevia.cutoutcamera.camera.utility.BurstServer2;
import jp.valmevia.cutoutcamera.camera.utility.CameraFeatures;
import jp.valmevia.cutoutcamera.camera.utility.CameraInterface;
import jp.valmevia.cutoutcamera.camera.utility.DetectOrientation;
import jp.valmevia.cutoutcamera.camera.utility.ICamera;
import jp.valmevia.cutoutcamera.camera.utility.PictureServer;
import jp.valmevia.cutoutcamera.camera.utility.Setting;
import jp.valmevia.cutoutcamera.camera.utility.VideoServer2;
import jp.valmevia.cutoutcamera.include.DEBUG;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class Camera2View extends CameraView implements
        TextureView.SurfaceTextureListener,
        ImageReader.OnImageAvailableListener,
        CameraInterface,
        DetectOrientation.DetectOrientationListener,
        PictureServer.Callback,
        BurstServer2.Callback,
        VideoServer2.Callback,
        LocationListener
{
  /**
   * Set in `openCallback.onOpened` and set back to null on disconnect, error or `release`. The
   * session's `onConfigured` checks it to tell whether the device was closed meanwhile.
   */
  private CameraDevice camera;
  private CameraCaptureSession captureSession;
  private CaptureRequest.Builder previewBuilder;
  /**
   * The last repeating preview request built by `previewRequest`.
   */
  private CaptureRequest previewRequest;

  private CameraCallback cameraCallback;
  private ImageReader imageReader;
  /**
   * Makes `ICamera.attachCamera` run only on the first successful session creation.
   */
  private boolean loaded;
  private HandlerThread backgroundThread;
  private Handler backgroundHandler;
  private PopupCapture popupCapture;
  /**
   * Chooses the destination of each JPEG in `onImageAvailable`: true sends it to BurstServer2,
   * false to PictureServer. `capture` clears it and `burstInit` sets it.
   */
  private boolean isBurst;
  /**
   * Numbers burst images from 1 and is reset by `burstInit`. `onBurstServer2Complete` gets it back
   * and compares it with `burstCountMax`.
   */
  private int burstNumber;
  private VideoServer2 videoServer;
  /**
   * Holds the CameraCharacteristics LENS_FACING value of the open camera; `switchCamera` flips it
   * and `autoFocusAvailable` tests it.
   */
  private int currentCameraType;
  /**
   * Index into the two-slot size and fps arrays: 0 for the back lens, 1 for any other facing, as
   * set by `setCameraId`.
   */
  private int currentCamera;
  /**
   * True from `capture` until `onPictureTaken`. While set, further `capture` calls and
   * `setTouchFocus` return early, and `onFocused` goes on to take the picture.
   */
  private boolean captureProgress;
  /**
   * True while a burst is running. Clearing it through `burstStop` or `burstCancel` makes the
   * burst callback restore the preview on its next completed frame.
   */
  private boolean burstProgress;
  private String burstName;
  private long burstTime;
  private String cameraId;
  private CameraFeatures cameraFeatures = new CameraFeatures();
  /**
   * JPEG orientation in degrees, from `onDetectOrientationConfiguration`. It is used by
   * `takePicture`, `burstStart` and `videoStart`.
   */
  private int currentOrientation; // for picture rotate
  private Location location;
  private boolean locationEnable;
  private LocationManager locationManager;
  private static final boolean FACE_DETECT = true;
  private int burstCount;
  /**
   * Both the number of still requests `burstStart` queues and the count at which the burst stops.
   * `onBurstServer2Complete` also uses it to spot the last saved image.
   */
  private int burstCountMax = 10;
  /**
   * When true, `capture` focuses before shooting (on the back camera only) and `previewRequest`
   * applies `focusMode`.
   */
  private boolean autoFocus = true;
  /**
   * Filled by `previewList`: SurfaceTexture output sizes, one per pixel area, in ascending area
   * order. `previewRatio` holds each entry's width/height at the same index.
   */
  private List<Size> previewList = new ArrayList<>();
  private List<Float> previewRatio = new ArrayList<>();
  private Size burstSize = new Size();
  private float _exposure;
  private long _exposureTime;
  private int _iso;
  private boolean isPicture = true;
  /**
   * Starts as an empty rectangle at maximum weight. `setTouchFocus` replaces it, and `autoCapture`
   * focuses on whatever it holds.
   */
  private MeteringRectangle touchArea = new MeteringRectangle(new Rect(), MeteringRectangle.METERING_WEIGHT_MAX);
  private boolean enableTouchFocus;
  /**
   * `flashMode` and `aeMode` hold the flash and AE pair chosen by `flashMode(FLASH_MODE)` or
   * derived in `flashModeList`. `torch(false)` restores them.
   */
  private int flashMode;
  private int effect = CaptureRequest.CONTROL_EFFECT_MODE_OFF;
  private int whiteBalance = CaptureRequest.CONTROL_AWB_MODE_AUTO;
  private int sceneMode = CaptureRequest.CONTROL_SCENE_MODE_DISABLED;
  private int focusMode = CaptureRequest.CONTROL_AF_MODE_AUTO;
  /**
   * Becomes STATE_WAITING_LOCK when `focus` starts an AF trigger and STATE_FOCUSED in `onFocused`.
   * It starts at 0, which is neither state. `captureCallback` reacts only while waiting, and
   * `focus` refuses to start a second trigger while waiting.
   */
  private int focusState;
  private final int STATE_WAITING_LOCK = 1;
  private final int STATE_FOCUSED = 2;
  private int aeMode;
  private int jpegQuality = 100;
  /**
   * Set at the start of `createPreviewSession` and cleared in the session's configure callbacks,
   * so overlapping refreshes build only one session.
   */
  private boolean sessionCreating;
  /**
   * Zoom steps in percent, built by `zoomList`. `zoom(int)` indexes into it, so `zoomList` has to
   * run first.
   */
  private List<Integer> zoomRatio;
  /**
   * Crop region copied into every request by `previewSetting`. `open` sets it to the full active
   * array, meaning no zoom, and `zoom` narrows it.
   */
  private Rect zoomRect;
  /**
   * `openCamera` is given `backgroundHandler`, so these callbacks run on the background thread.
   * `onOpened` picks the resolutions and then posts the session build to the UI thread through
   * `refresh`.
   */
  private final CameraDevice.StateCallback openCallback = new CameraDevice.StateCallback()
  {
    @Override
    public void onOpened(@NonNull CameraDevice c)
    {
      camera = c;
      initResolution(currentCamera);
      Size size = isPicture ? pictureSize[currentCamera] : videoSize[currentCamera];
      refresh(size);
    }

    @Override
    public void onDisconnected(@NonNull CameraDevice c)
    {
      c.close();
      camera = null;
    }

    @Override
    public void onError(@NonNull CameraDevice c, int error)
    {
      c.close();
      camera = null;
      finish();
    }
  };
  /**
   * Static, so one face listener is shared by every instance of this view; `setFaceCallback` sets
   * it.
   */
  private static FaceCallback faceCallback;
  /**
   * Used only by `focus` for its repeating AF-trigger request, so its results drive `onFocused`.
   */
  private CameraCaptureSession.CaptureCallback captureCallback;
  private int displayWidth;
  private int displayHeight;
  private int configOrientation;
  /**
   * Each array has one slot per camera index (`currentCamera`: 0 back, 1 other).
   */
  private Size[] previewSize = new Size[2];
  private Size[] pictureSize = new Size[2];
  private Size[] videoSize = new Size[2];
  private Fps[] fpsPreview = new Fps[2];

  public Camera2View(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    displayWidth = getResources().getDisplayMetrics().widthPixels;
    displayHeight = getResources().getDisplayMetrics().heightPixels;
    configOrientation = getResources().getConfiguration().orientation;
    // Puts the longer display side first, giving landscape order. For example, a 1080x2340
    // portrait display gives 2340x1080, and every size slot starts at that until `initResolution`
    // runs.
    Size size = displayWidth > displayHeight ? new Size(displayWidth, displayHeight) : new Size(displayHeight, displayWidth);
    for (int i = 0; i < pictureSize.length; i++) {
      previewSize[i] = new Size(size.width, size.height);
      pictureSize[i] = new Size(size.width, size.height);
      videoSize[i] = new Size(size.width, size.height);
    }
    captureCallback = new CameraCaptureSession.CaptureCallback()
    {

      @Override
      public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
        // Called for every frame of the repeating focus request. A null AF state means the device
        // reports no autofocus state and is treated as focused, and either locked state ends the
        // wait.
        Integer af = result.get(CaptureResult.CONTROL_AF_STATE);
        DEBUG.out("focus onCaptureCompleted", af);
        if (focusState == STATE_WAITING_LOCK) {
          if (af == null) {
            onFocused();
          } else if (af == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || af == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
            onFocused();
          }
        }
      }

      @Override
      public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult)
      {
        DEBUG.out("focus onCaptureProgressed");
      }
    };
    // Runs after `captureCallback` is assigned, because `init` can open the camera at once and
    // focus depends on that callback.
    init();
    DetectOrientation.addListener(this);
  }

  private void init()
  {
    threadStart();
    // If the texture is already available the camera opens now; otherwise
    // `onSurfaceTextureAvailable` opens it later.
    if (isAvailable()) {
      open(CameraCharacteristics.LENS_FACING_BACK);
    } else {
      setSurfaceTextureListener(this);
    }
  }

  private void threadStart()
  {
    backgroundThread = new HandlerThread("CameraBackground");
    backgroundThread.start();
    backgroundHandler = new Handler(backgroundThread.getLooper());
  }

  private void threadStop()
  {
    if (backgroundThread != null) {
      // `quitSafely` lets messages already due on the looper finish, such as a queued picture
      // save, before the thread ends.
      backgroundThread.quitSafely();
    }
    backgroundThread = null;
    backgroundHandler = null;
  }

  private void finish()
  {
    release();
    threadStop();
  }
  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
  {
    DEBUG.out("onSurfaceTextureAvailable");
    // `rotation` sets a display-sized transform straight away; `setPreview` replaces it through
    // `transform` once the preview size is known.
    open(CameraCharacteristics.LENS_FACING_BACK);
    rotation();
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
  {
    DEBUG.out("onSurfaceTextureSizeChanged");
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
  {
    DEBUG.out("onSurfaceTextureDestroyed");
    finish();
    // Returning true lets TextureView release the SurfaceTexture itself once this view has shut
    // the camera down.
    return true;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface)
  {
  }

  private void release()
  {
    // `burstCancel` comes first: with `burstProgress` false, a burst callback still in flight
    // takes the `returnPreview` path without calling `burstStop`.
    burstCancel();
    if (captureSession != null) {
      captureSession.close();
    }
    if (camera != null) {
      // The recorder is stopped before the device closes, and only when a device is open; the
      // fields are nulled afterwards in every case.
      if (videoServer != null) {
        videoServer.stop(getContext());
      }
      videoServer = null;
      camera.close();
    }
    if (imageReader != null) {
      imageReader.close();
    }
    captureSession = null;
    camera = null;
    imageReader = null;
    videoServer = null;
  }

  private CameraManager cameraManager()
  {
    return (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
  }

  private CameraCharacteristics characteristics()
  {
    // Returns null when the lookup throws CameraAccessException.
    CameraCharacteristics c = null;
    try {
      c = cameraManager().getCameraCharacteristics(cameraId);
    } catch (CameraAccessException e) {
      e.printStackTrace();
    }
    return c;
  }

  private void open(int cameraType)
  {
    // finish() stops the background thread, so a camera opened again after it gets a new one.
    if (backgroundThread == null) threadStart();
    // Without camera permission nothing happens: no device opens and no callback fires.
    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      CameraManager m = cameraManager();
      String cid = setCameraId(m, cameraType);
      cameraId = cid;
      try {
        // The open is asynchronous: `onOpened` runs later on the background thread. The lines
        // below only need `cameraId`, which `setCameraId` has already set.
        m.openCamera(cid, openCallback, backgroundHandler);
      } catch (CameraAccessException e) {
        e.printStackTrace();
      }
      // Starts the crop region at the whole active array, so requests begin unzoomed.
      zoomRect = characteristics().get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
      cameraFeatures.init(characteristics());
      enableTouchFocus = cameraFeatures.enableTouchFocus;
    }
  }

  private void refresh(final Size v)
  {
    // Posted to the view's UI thread because `onOpened` runs on the background thread. The session
    // is built before `setPreview` computes the on-screen size and transform.
    post(new Runnable()
    {
      @Override
      public void run()
      {
        createPreviewSession(v);
        setPreview(v);
      }
    });
  }

  private String setCameraId(CameraManager cm, int type)
  {
    try {
      for (String cid : cm.getCameraIdList()) {
        CameraCharacteristics cr = cm.getCameraCharacteristics(cid);
        // Takes the first camera id whose facing matches. Returns null if none does or if the id
        // list cannot be read.
        if (cr.get(CameraCharacteristics.LENS_FACING) == type) {
          currentCamera = type == CameraCharacteristics.LENS_FACING_BACK ? 0 : 1;
          currentCameraType = type;
          return cid;
        }
      }
    } catch (CameraAccessException e) {
      e.printStackTrace();
    }
    return null;
  }

  private Size initResolution(int number)
  {
    int w = displayWidth;
    int h = displayHeight;
    DEBUG.out("display size", w, h);
    // Saved sizes come first. Only when `loadPictureSize` or `loadVideoSize` returns null is a
    // size chosen by `checkResolution` against the landscape display size.
    Size s = displayWidth > displayHeight ? new Size(w, h) : new Size(h, w);
    Size p = loadPictureSize(number);
    Size v = loadVideoSize(number);
    if (p == null) {
      p = checkResolution(pictureSizeList(), s.width, s.height);
    }
    if (v == null) {
      v = checkResolution(videoSizeList(), s.width, s.height);
    }
    // The preview slot gets the picture size even in video mode; `setPreview` later overwrites it
    // with the fitted on-screen size.
    previewSize[number].set(p);
    pictureSize[number].set(p);
    videoSize[number].set(v);
    return p;
  }

  private Size checkResolution(List<Size> list, int w, int h)
  {
    int wh = w * h;
    HashMap<Integer, Size> m = new HashMap<>();
    // Drops index 0, which `pictureSizeList` and `videoSizeList` fill with the current size rather
    // than a camera-reported one.
    list.remove(0);
    for (Size s:list) {
      // Sizes are keyed by pixel area, so of two sizes with the same area only the later one is
      // kept.
      m.put(s.width * s.height, s);
    }
    Object[] keys = m.keySet().toArray();
    Arrays.sort(keys);
    Size size = new Size(1, 1);
    // Walks the areas in ascending order, keeping the largest size below the display area. At the
    // first size that reaches it, that size is taken unless the kept one is wider. Example for a
    // 2340x1080 display (2,527,200 px): from 1280x720, 2160x1080 and 2592x1944, 2160x1080 is kept,
    // since ratio 2.0 beats 1.33.
    for (Object k:keys) {
      int area = (int) k;
      Size s = m.get(k);
      if (area < wh) {
        size = s;
      } else {
        // check ratio
        if (!((float) size.width/size.height > (float) s.width/s.height)) {
          size = s;
        }
        return size;
      }
    }
    // If no size reaches the display area, the display size itself is returned, not an entry from
    // the list.
    return new Size(w, h);
  }

  @Override
  public void switchCamera()
  {
    release();
    if (currentCameraType == CameraCharacteristics.LENS_FACING_BACK) {
      open(CameraCharacteristics.LENS_FACING_FRONT);
    } else {
      open(CameraCharacteristics.LENS_FACING_BACK);
    }
    // Fires right after `openCamera` returns, before the new device has opened and its session
    // exists.
    if (cameraCallback != null) cameraCallback.onCameraSwitched();
  }

  /**
   * Re-entry is blocked until onConfigured or onConfigureFailed clears sessionCreating.
   */
  private void createPreviewSession(Size preview)
  {
    if (sessionCreating) return;
    sessionCreating = true;
    // Closes any existing session and JPEG reader before the new ones are built.
    if (captureSession != null) {
      captureSession.close();
    }
    captureSession = null;
    SurfaceTexture t = getSurfaceTexture();
    // The texture buffer, and so the preview stream, takes the requested size, which is the
    // picture or video size passed by `refresh`.
    t.setDefaultBufferSize(preview.width, preview.height);
    if (imageReader != null) {
      imageReader.close();
    }
    // JPEG reader at the same size, holding at most two images; `onImageAvailable` closes each
    // image straight away so captures do not stall.
    imageReader = ImageReader.newInstance(preview.width, preview.height, ImageFormat.JPEG, 2);
    imageReader.setOnImageAvailableListener(this, backgroundHandler);
    try {
      Surface s = new Surface(t);
      previewBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
      previewBuilder.addTarget(s);
      // Passing a null handler delivers these callbacks on the looper of the calling thread, which
      // is the UI thread when called through `refresh`.
      camera.createCaptureSession(Arrays.asList(s, imageReader.getSurface()), new CameraCaptureSession.StateCallback()
      {
        @Override
        public void onConfigured(@NonNull CameraCaptureSession session)
        {
          // The device may have been closed while configuring. sessionCreating is cleared so a
          // reopened camera can build its session.
          if (camera == null) {
            sessionCreating = false;
            return;
          }
          captureSession = session;
          previewRequest();
          sessionCreating = false;
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session)
        {
          sessionCreating = false;
        }
      }, null);
    } catch (CameraAccessException e) {
      e.printStackTrace();
      return;
    }
    // These lines run as soon as configuration is requested, not after it succeeds, so the size
    // callbacks may fire before the preview starts.
    if (!loaded) ICamera.attachCamera(this);
    loaded = true;
    if (cameraCallback != null) {
      if (isPicture) cameraCallback.onCameraPictureSizeChanged(pictureSize[currentCamera], previewSize[currentCamera]);
      else cameraCallback.onCameraVideoSizeChanged(videoSize[currentCamera], previewSize[currentCamera]);
    }
    // Resets the stored fps for this camera to the camera's range, with the current value at its
    // maximum.
    fpsPreview[currentCamera] = new Fps(fpsInit());
  }

  private void closeCaptureSession()
  {
    if (captureSession != null) {
      captureSession.close();
    }
    captureSession = null;
  }

  @Override
  public void onImageAvailable(ImageReader reader)
  {
    // Runs on the background handler. A JPEG image has a single plane, and copying its bytes lets
    // the Image be closed before the save is queued.
    Image i = reader.acquireNextImage();
    ByteBuffer b = i.getPlanes()[0].getBuffer();
    byte[] d = new byte[b.remaining()];
    b.get(d);
    i.close();
    // After `threadStop` the handler is null and the bytes are dropped.
    if (backgroundHandler != null) {
      if (isBurst) {
        // `burstNumber` is incremented before use, so burst images are numbered 1, 2, and so on.
        backgroundHandler.post(new BurstServer2(getContext(), d, burstName, ++burstNumber, this));
      } else {
        backgroundHandler.post(new PictureServer(getContext(), d, this));
      }
    }
  }

  private void previewRequest()
  {
    if (autoFocus) {
      previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, focusMode);
    }
    previewSetting(previewBuilder);
    // Face-detect mode: FULL when the camera gives no list; otherwise the first non-OFF mode
    // listed, or OFF when OFF is all it has. For example, a list of {OFF, SIMPLE, FULL} gives
    // SIMPLE.
    int m = CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL;
    int[] mode = characteristics().get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
    if (mode != null) {
      m = CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF;
      for (int i:mode) {
        if (i != CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF) {
          m = i;
          break;
        }
      }
    }
    if (FACE_DETECT) previewBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, m);
    previewRequest = previewBuilder.build();
    try {
      // This repeating request carries a callback that passes detected faces on. A later call to
      // `setRepeatingRequest` replaces it with one that has no callback, and face results stop
      // until `previewRequest` runs again.
      captureSession.setRepeatingRequest(previewRequest, new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result)
        {
          if (FACE_DETECT) {
            Integer mode = result.get(CaptureResult.STATISTICS_FACE_DETECT_MODE);
            Face[] faces = result.get(CaptureResult.STATISTICS_FACES);

            if (faces != null && mode != null) {
              faceDetect(faces);
            }
          }
        }
      }, backgroundHandler);
    } catch (CameraAccessException e) {
      e.printStackTrace();
    }
  }

  private void faceDetect(Face[] faces)
  {
    if (faceCallback != null) {
      // An empty face array is reported as null rects, so the listener can clear its markers.
      if (faces.length == 0) {
        faceCallback.onFaceDetection2(null, currentCamera == 0);
      } else {
        Rect aa = characteristics().get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Rect[] rect = new Rect[faces.length];
        int pw = getWidth();
        int ph = getHeight();
        int aw = aa.width();
        int ah = aa.height();
        // Scales sensor active-array coordinates to view pixels, with no rotation or offset. For
        // example, a 4000x3000 array in a 1080x810 view gives 0.27 on both axes, so a face left
        // edge at 2000 maps to 540.
        float rw = (float) pw / aw;
        float rh = (float) ph / ah;
        int i = 0;
        Rect r;
        for (Face f : faces) {
          r = f.getBounds();
          r.left = (int) (r.left * rw);
          r.top = (int) (r.top * rh);
          r.right = (int) (r.right * rw);
          r.bottom = (int) (r.bottom * rh);
          rect[i++] = new Rect(r);
        }
        faceCallback.onFaceDetection2(rect, currentCamera == 0);
      }
    }
  }

  private void setRepeatingRequest()
  {
    try {
      // Rebuilds from `previewBuilder` with no callback; used by every setter to apply its change
      // to the live preview.
      captureSession.setRepeatingRequest(previewBuilder.build(), null, backgroundHandler);
    } catch (CameraAccessException e) {
      e.printStackTrace();
    }
  }

  private List<Size> size(android.util.Size[] size)
  {
    List<Size> a = new ArrayList<>();
    for (android.util.Size i:size) a.add(new Size(i.getWidth(), i.getHeight()));
    return a;
  }

  private void previewList(String cid)
  {
    List<Size> a;
    try {
      CameraCharacteristics cc = cameraManager().getCameraCharacteristics(cid);
      StreamConfigurationMap sm = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
      // Sizes the camera can stream to a SurfaceTexture.
      a = size(sm.getOutputSizes(SurfaceTexture.class));
    } catch (CameraAccessException e) {
      e.printStackTrace();
      return;
    }
    previewList.clear();
    previewRatio.clear();
    Size v;
    HashMap<Integer, Size> h = new HashMap<>();
    for (Size s:a) {
      h.put(s.width * s.height, s);
    }
    Object[] keys = h.keySet().toArray();
    Arrays.sort(keys);
    for (Object k:keys) {
      v = h.get(k);
      // Deduplicated by area and added in ascending area order, then `previewRatio` is filled with
      // width/height at matching indexes.
      previewList.add(v);
    }
    for (Size s:previewList) {
      previewRatio.add((float) s.width/s.height);
    }
  }

  private Size setPreview(Size size)
  {
    // The list is rebuilt from the current camera id on each call.
    previewList(cameraId);
    float r = (float) size.width/size.height;
    int i = 0;
    Size size1 = previewList.get(0);
    for (float f:previewRatio) {
      if (f == r) {
        size1 = previewList.get(i);
        break;
      }
      i++;
    }
    // Fits the requested aspect ratio into the display: full width first, and if that is too tall,
    // full height. For example, with a 1080x2340 display and 1920x1080 (ratio 1.778), the result
    // is 1080x607.
    int sw = displayWidth;
    int sh = displayHeight;
    int w = sw;
    int h = (int) (sw/r);
    if (h > sh) {
      w = (int) (sh * r);
      h = sh;
    }
    previewSize[currentCamera].set(new Size(w, h));
    transform(w, h);
    return previewSize[currentCamera];
  }

  @Override
  public void setCallback(CameraCallback callback)
  {
    cameraCallback = callback;
  }

  /**
   * Static, so it can be set before any view exists; `faceDetect` reads it.
   */
  public static void setFaceCallback(FaceCallback callback)
  {
    faceCallback = callback;
  }

  @Override
  public List<Size> pictureSizeList()
  {
    List<Size> list;
    try {
      CameraCharacteristics c = cameraManager().getCameraCharacteristics(cameraId);
      list = size(c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.JPEG));
    } catch (CameraAccessException e) {
      e.printStackTrace();
      return null;
    }
    // Index 0 holds the current picture size, followed by the camera's JPEG sizes. It is null when
    // the characteristics cannot be read.
    list.add(0, getPictureSize());
    return list;
  }

  @Override
  public void pictureSize(Size v)
  {
    setPictureSize(v);
    // The fitted preview size is computed now for the callback. `refresh` then rebuilds the
    // session on the UI thread and runs `setPreview` again.
    Size s = setPreview(v);
    refresh(v);
    if (cameraCallback != null) cameraCallback.onCameraPictureSizeChanged(v, s);
  }

  private Size getPictureSize()
  {
    return pictureSize[currentCamera];
  }

  private void setPictureSize(Size v)
  {
    pictureSize[currentCamera].set(v);
    // Also persisted per camera index through `savePictureSize`, so `initResolution` can load it
    // next time.
    savePictureSize(v, currentCamera);
  }

  @Override
  public void attachPicture()
  {
    isPicture = true;
    // Switching to picture mode reapplies the current picture size, which rebuilds the session at
    // that size.
    Size p = getPictureSize();
    pictureSize(p);
  }

  @Override
  public List<Size> videoSizeList()
  {
    List<Size> list;
    try {
      CameraCharacteristics c = cameraManager().getCameraCharacteristics(cameraId);
      StreamConfigurationMap s = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
      // Sizes the camera can stream to a MediaRecorder; as with pictures, index 0 holds the
      // current video size.
      list = size(s.getOutputSizes(MediaRecorder.class));
    } catch (CameraAccessException e) {
      e.printStackTrace();
      return null;
    }
    list.add(0, getVideoSize());
    return list;
  }

  @Override
  public void videoSize(Size v)
  {
    setVideoSize(v);
    Size s = setPreview(v);
    refresh(v);
    if (cameraCallback != null) cameraCallback.onCameraVideoSizeChanged(v, s);
  }

  private Size getVideoSize()
  {
    return videoSize[currentCamera];
  }

  private void setVideoSize(Size v)
  {
    videoSize[currentCamera].set(v);
    saveVideoSize(v, currentCamera);
  }

  @Override
  public void attachVideo()
  {
    // Switching to video mode rebuilds the session at the current video size.
    isPicture = false;
    videoSize(getVideoSize());
  }

  private Fps fpsInit()
  {
    FpsRange f = getFps();
    // The current value starts at the range's maximum.
    return new Fps(f.min, f.max, f.max);
  }

  @Override
  public int getFpsCurrent()
  {
    return fpsPreview[currentCamera].value;
  }

  @Override
  public FpsRange getFps()
  {
    Range<Integer>[] r = characteristics().get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
    List<int[]> list = new ArrayList<>();
    int min;
    int max;
    for (Range<Integer> i:r) {
      // Camera2 gives fps ranges in whole frames per second. They are scaled by 1000 here, so
      // 15–30 becomes 15000–30000, which is the unit `setFps` expects.
      min = i.getLower() * 1000;
      max = i.getUpper() * 1000;
      list.add(new int[] {min, max});
    }
    return new FpsRange(list);
  }

  @Override
  public void setFps(int v)
  {
    // Pins the target range to a single value, minimum equal to maximum.
    fpsPreview[currentCamera].set(v, v, v);
    _setFps(fpsPreview[currentCamera]);
  }

  @Override
  public void setFps(int min, int max, int v)
  {
    fpsPreview[currentCamera].set(min, max, v);
    _setFps(fpsPreview[currentCamera]);
  }

  /**
   * Divides into locals, so the stored fpsPreview stays in the thousandths getFps uses.
   */
  private void _setFps(Fps v)
  {
    // For example, a stored range of 15000–30000 becomes the Camera2 range 15–30.
    int min = v.min / 1000;
    int max = v.max / 1000;
    int value = v.value / 1000;
    DEBUG.out("FPS set", min, max, value);
    Range<Integer> r = new Range<>(min, max);
    previewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, r);
    setRepeatingRequest();
  }

  @Override
  public List<String> effectList()
  {
    CameraCharacteristics c = characteristics();
    int[] v = c.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);
    List<String> a = new ArrayList<>();
    String s;
    // Supported effects are mapped to names, and effects without a name are skipped. The current
    // effect is inserted at index 0, so the first entry is the selection and the rest are the
    // choices.
    for (int i:v) {
      s = CameraFeatures.effectString(i);
      if (s != null) a.add(s);
    }
    a.add(0, CameraFeatures.effectString(effect));
    return a;
  }

  @Override
  public void effect(String v)
  {
    if (v == null) return;
    // The chosen mode is written to the live builder and also kept in `effect` for the next
    // `effectList`.
    int e = CameraFeatures.effectInt(v);
    previewBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, e);
    effect = e;
    setRepeatingRequest();
  }

  @Override
  public List<String> isoList()
  {
    List<String> a = null;
    // Returns null when ISO is not supported or the sensor reports no sensitivity range.
    if (!cameraFeatures.isSupportISO()) return a;
    CameraCharacteristics c = characteristics();
    Range<Integer> r = c.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
    if (r == null) return null;
    a = new ArrayList<>();
    int max = r.getUpper();
    int min = r.getLower();
    // Steps are powers of two times 100, starting from the step for `min`. For example, with min
    // 50 and max 3200: p = -1, giving 50, 100, 200, 400, 800, 1600, then 3200 is appended. Index 0
    // then receives the current sensitivity.
    int p = (int) (Math.log((double) min/100)/Math.log(2));
    int n = p;
    int i = min;
    while (i < max) {
      a.add(""+i);
      i = (int) (100 * Math.pow(2, ++n));
    }
    if (!a.contains(""+min)) a.add(0, ""+min);
    a.add(""+max);
    Integer v = previewBuilder.get(CaptureRequest.SENSOR_SENSITIVITY);
    // When no sensitivity has been set, this first entry is the string "null".
    a.add(0, ""+v);
    DEBUG.out("ISO range:", min, max);
    return a;
  }

  @Override
  public void iso(String value)
  {
    if (!cameraFeatures.isSupportISO()) return;
    DEBUG.out("iso", value);
    // The value must be a decimal integer string; `Integer.parseInt` throws on anything else.
    int iso = Integer.parseInt(value);
    // The sensor values apply only with auto-exposure off.
    previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
    previewBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, iso);
    setRepeatingRequest();
    _iso = iso;
  }

  @Override
  public List<Long> exposureTimeRange()
  {
    Range<Long> s = characteristics().get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
    List<Integer> a = new ArrayList<>();
    List<Long> r = new ArrayList<>();
    // Converts the nanosecond range into denominators of 1/x seconds. For example, with a range of
    // 100,000 ns to 1 s, max = 10001 and min = 2. The steps 2, 4, …, 8192 and then 10001 are
    // listed as nanoseconds (500,000,000 … 99,990).
    int max = (int) Math.round(1000000000.0 / s.getLower() + 0.5);
    int min = (int) Math.round(1000000000.0 / s.getUpper() + 0.5);
    int p = (int) (Math.log(min) / Math.log(2));
    int n = p;
    int i = min;
    while (i < max) {
      a.add(i);
      r.add(Math.round(1000000000.0 / i));
      i = (int) Math.pow(2, ++n);
    }
    if (!a.contains(min)) {
      a.add(0, min);
      r.add(0, Math.round(1000000000.0 / min));
    }
    a.add(max);
    r.add(Math.round(1000000000.0 / max));
    // Index 0 holds the current exposure time, or 0 when none has been set.
    Long current = previewBuilder.get(CaptureRequest.SENSOR_EXPOSURE_TIME) == null ? 0L : previewBuilder.get(CaptureRequest.SENSOR_EXPOSURE_TIME);
    r.add(0, current);
    return r;
  }

  @Override
  public void exposureTime(long ns)
  {
    DEBUG.out("exposure time", ns);
    previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
    // Manual exposure time applies only with auto-exposure off, so AE is switched off first, as in
    // `iso`.
    previewBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, ns);
    setRepeatingRequest();
    _exposureTime = ns;
  }

  @Override
  public List<Float> exposureList()
  {
    CameraCharacteristics c = characteristics();
    Range<Integer> r = c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
    float step = c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
    float max =  r.getUpper();
    float min =  r.getLower();
    // The list order is current compensation, max, min, step. Max and min are counts of steps, and
    // step is the size of one step in EV, for example 1/3 gives 0.333.
    Float[] f = new Float[] {max, min, step};
    List<Float> a = new ArrayList<>(Arrays.asList(f));
    Integer i = previewBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION) == null ? 0 : previewBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
    a.add(0, (float) i);
    return a;
  }

  @Override
  public void exposure(float value)
  {
    DEBUG.out("exposure", value);
    // Compensation is a whole number of steps, so a fractional value is truncated.
    previewBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int) value);
    setRepeatingRequest();
    _exposure = value;
  }

  @Override
  public void autoExposureLock(boolean lock)
  {
    DEBUG.out("autoExposureLock", lock);
    previewBuilder.set(CaptureRequest.CONTROL_AE_LOCK, lock);
    setRepeatingRequest();
  }

  @Override
  public boolean autoExposureLock()
  {
    boolean locked = false;
    Boolean l = previewBuilder.get(CaptureRequest.CONTROL_AE_LOCK);
    if (l != null) locked = l;
    return locked;
  }

  @Override
  public boolean isAutoExposureLockSupported()
  {
    // Support is judged by whether `previewBuilder` holds a value for the key, not by the camera's
    // characteristics.
    return previewBuilder.get(CaptureRequest.CONTROL_AE_LOCK) != null;
  }

  @Override
  public List<String> whiteBalanceList()
  {
    CameraCharacteristics c = characteristics();
    int[] v = c.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
    List<String> a = new ArrayList<>();
    String s;
    for (int i:v) {
      s = CameraFeatures.whiteBalanceString(i);
      if (s != null) a.add(s);
    }
    a.add(0, CameraFeatures.whiteBalanceString(whiteBalance));
    return a;
  }

  @Override
  public void whiteBalance(String v)
  {
    if (v == null) return;
    int w = CameraFeatures.whiteBalanceInt(v);
    previewBuilder.set(CaptureRequest.CONTROL_AWB_MODE, w);
    whiteBalance = w;
    setRepeatingRequest();
  }

  @Override
  public void autoWhiteBalanceLock(boolean lock)
  {
    DEBUG.out("autoWhiteBalanceLock", lock);
    previewBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, lock);
    setRepeatingRequest();
  }

  @Override
  public boolean autoWhiteBalanceLock()
  {
    boolean locked = false;
    Boolean l = previewBuilder.get(CaptureRequest.CONTROL_AWB_LOCK);
    if (l != null) locked = l;
    return locked;
  }

  @Override
  public boolean isAutoWhiteBalanceLockSupported()
  {
    // Like the AE check, this looks at the builder's current value for the key.
    return previewBuilder.get(CaptureRequest.CONTROL_AWB_LOCK) != null;
  }

  @Override
  public List<String> sceneModeList()
  {
    CameraCharacteristics c = characteristics();
    int[] v = c.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
    List<String> a = new ArrayList<>();
    String s;
    for (int i:v) {
      s = CameraFeatures.sceneModeString(i);
      if (s != null) a.add(s);
    }
    // The list order is current scene, "auto", then the supported scenes with names.
    a.add(0, "auto");
    a.add(0, CameraFeatures.sceneModeString(sceneMode));
    return a;
  }

  @Override
  public void sceneMode(String v)
  {
    if (v == null) return;
    int s = CameraFeatures.sceneModeInt(v);
    previewBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, s);
    sceneMode = s;
    setRepeatingRequest();
  }

  @Override
  public List<Integer> zoomList()
  {
    CameraCharacteristics c = characteristics();
    float max = c.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
    // The number of steps is about 20 per doubling. Each step multiplies the zoom by m =
    // max^(1/s). For example, with max 4: s = 40 and m ≈ 1.035, giving 100, 103, 107, … with the
    // last entry exactly 400 (41 entries).
    int s = (int) (20 * Math.log(max + 1e-11) / Math.log(2));
    float m = (float) Math.pow(max, 1.0/s);
    List<Integer> a = new ArrayList<>();
    float zoom = 1.0f;
    a.add(100);
    for (int i = 0; i < s-1; i++) {
      zoom *= m;
      a.add((int) (zoom * 100));
    }
    a.add((int) (max * 100));
    zoomRatio = new ArrayList<>(a);
    return a;
  }

  @Override
  public void zoom(int v)
  {
    // `v` is an index into `zoomRatio`. The crop is centred on the active array; for example,
    // 4000x3000 at 2.0× gives Rect(1000, 750, 3000, 2250).
    float zoom = (float) zoomRatio.get(v)/100;
    Rect sensor = characteristics().get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    float sw = sensor.width()/2.0f;
    float sh = sensor.height()/2.0f;
    float rw = sw/zoom;
    float rh = sh/zoom;
    Rect z = new Rect((int) (sw-rw), (int) (sh-rh), (int) (sw+rw), (int) (sh+rh));
    zoomRect = z;
    previewBuilder.set(CaptureRequest.SCALER_CROP_REGION, z);
    setRepeatingRequest();
  }

  @Override
  public List<String> focusModeList()
  {
    List<String> a = new ArrayList<>();
    // Lists names for AF mode values 0 to 5 whether or not the camera supports them, with the
    // current mode first (AUTO when unset).
    for (int i = 0; i < 6; i++) {
      a.add(CameraFeatures.focusModeString(i));
    }
    int f = previewBuilder.get(CaptureRequest.CONTROL_AF_MODE) == null ? CaptureRequest.CONTROL_AF_MODE_AUTO : previewBuilder.get(CaptureRequest.CONTROL_AF_MODE);
    a.add(0, CameraFeatures.focusModeString(f));
    return a;
  }

  @Override
  public void focusMode(String v)
  {
    if (v == null) return;
    int f = CameraFeatures.focusModeInt(v);
    previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, f);
    // Stored so that `focus` and `previewRequest` apply the same mode again.
    focusMode = f;
    setRepeatingRequest();
  }

  @Override
  public List<String> flashModeList()
  {
    CameraCharacteristics c = characteristics();
    List<String> a = null;
    // Returns null when the camera has no flash unit.
    if (!c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) return a;
    int[] v = c.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
    a = new ArrayList<>();
    String f;
    // Only AE modes with a flash name are listed; the other AE modes map to null and are skipped.
    for (int i:v) {
      f = flashModeString(i);
      if (f != null) a.add(f);
    }
    int m = previewBuilder.get(CaptureRequest.CONTROL_AE_MODE) == null ? 0 : previewBuilder.get(CaptureRequest.CONTROL_AE_MODE);
    // If the current AE mode has no flash name (for example unset, which reads as 0), the first
    // listed name is duplicated at the front and `aeMode` takes the camera's first AE mode.
    if (!a.contains(flashModeString(m))) {
      a.add(0, a.get(0));
      m = v[0];
    } else {
      a.add(0, flashModeString(m));
    }
    aeMode = m;
    // Derives the matching flash mode from `aeMode`: SINGLE for always-flash, OFF for the other
    // three. Any other `aeMode` leaves `flashMode` as it was.
    switch (aeMode) {
      case CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE:
      case CaptureRequest.CONTROL_AE_MODE_ON:
      case CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH:
        flashMode = CaptureRequest.FLASH_MODE_OFF;
        break;
      case CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH:
        flashMode = CaptureRequest.FLASH_MODE_SINGLE;
        break;
    }
    return a;
  }

  @Override
  public void flashMode(FLASH_MODE flash)
  {
    int m;
    int f;
    // Each choice sets both AE mode and flash mode; only always-flash uses FLASH_MODE_SINGLE. An
    // unlisted value changes nothing.
    switch (flash) {
      case FLASH_OFF:
        m = CaptureRequest.CONTROL_AE_MODE_ON;
        f = CaptureRequest.FLASH_MODE_OFF;
        break;
      case FLASH_AUTO:
        m = CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH;
        f = CaptureRequest.FLASH_MODE_OFF;
        break;
      case FLASH_ON:
        m = CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH;
        f = CaptureRequest.FLASH_MODE_SINGLE;
        break;
      case FLASH_RED_EYE:
        m = CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE;
        f = CaptureRequest.FLASH_MODE_OFF;
        break;
      default:
        return;
    }
    aeMode = m;
    flashMode = f;
    previewBuilder.set(CaptureRequest.FLASH_MODE, f);
    previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, m);
    setRepeatingRequest();
  }

  private String flashModeString(int f)
  {
    String v = null;
    switch (f) {
      case CaptureRequest.CONTROL_AE_MODE_ON:
        v = "off";
        break;
      case CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH:
        v = "on";
        break;
      case CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH:
        v = "auto";
        break;
      case CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE:
        v = "red-eye";
        break;
    }
    return v;
  }

  @Override
  public void torch(boolean enable)
  {
    if (enable) {
      // FLASH_MODE is honoured only when AE mode is ON or OFF, so the torch forces AE to ON.
      // Turning the torch off restores the pair saved in `aeMode` and `flashMode`.
      previewBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
      previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
    } else {
      previewBuilder.set(CaptureRequest.FLASH_MODE, flashMode);
      previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, aeMode);
    }
    setRepeatingRequest();
  }

  @Override
  public int getJpegQuality()
  {
    return jpegQuality;
  }

  @Override
  public void setJpegQuality(int v)
  {
    // Used from the next request built through `previewSetting`, which casts it to a byte, so
    // values above 127 do not survive.
    jpegQuality = v;
  }

  /**
   * Shared by the preview and still requests, so captures keep the current zoom crop and JPEG
   * quality, and the flash, AE, white balance, effect and scene modes set on the preview.
   */
  private void previewSetting(CaptureRequest.Builder b)
  {
    // When `previewBuilder` itself is passed (from `previewRequest`), the copies below write its
    // own values back, so only JPEG quality and crop take effect.
    b.set(CaptureRequest.JPEG_QUALITY, (byte) jpegQuality);
    b.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
    b.set(CaptureRequest.CONTROL_AE_MODE, previewBuilder.get(CaptureRequest.CONTROL_AE_MODE));
    b.set(CaptureRequest.FLASH_MODE, previewBuilder.get(CaptureRequest.FLASH_MODE));
    b.set(CaptureRequest.CONTROL_AWB_MODE, previewBuilder.get(CaptureRequest.CONTROL_AWB_MODE));
    b.set(CaptureRequest.CONTROL_EFFECT_MODE, previewBuilder.get(CaptureRequest.CONTROL_EFFECT_MODE));
    b.set(CaptureRequest.CONTROL_SCENE_MODE, previewBuilder.get(CaptureRequest.CONTROL_SCENE_MODE));
  }

  /**
   * Applies the preview's exposure time and ISO, as exposureTime/iso set them, with a fixed frame
   * duration of 1/30 s (33333333 ns).
   */
  private void captureSetting(CaptureRequest.Builder b)
  {
    long ns = Math.round((double)1000000000/30);
    b.set(CaptureRequest.SENSOR_EXPOSURE_TIME, previewBuilder.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
    b.set(CaptureRequest.SENSOR_SENSITIVITY, previewBuilder.get(CaptureRequest.SENSOR_SENSITIVITY));
    b.set(CaptureRequest.SENSOR_FRAME_DURATION, ns);
  }

  @Override
  public void capture()
  {
    // Cleared first so the next JPEG goes to PictureServer rather than the burst path.
    isBurst = false;
    if (captureProgress) return;
    captureProgress = true;
    // Focus-then-shoot is used only on the back camera with autofocus enabled; otherwise the
    // picture is taken at once.
    if (autoFocus && autoFocusAvailable()) {
      autoCapture();
    } else {
      manualCapture();
    }
  }

  private void autoCapture()
  {
    focus(touchArea);
  }

  private void manualCapture()
  {
    // The popup freezes the current preview frame on screen while the still is taken.
    capturePreview(true);
    takePicture();
  }

  private boolean focus(MeteringRectangle m)
  {
    // Returns false with no session or while a trigger is already waiting, and then nothing
    // changes.
    if (captureSession == null || focusState == STATE_WAITING_LOCK) return false;
    previewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
    previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
    previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, focusMode);
    previewBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{m});
    // The builder keeps one value per key, so the built request carries only
    // CONTROL_AF_TRIGGER_START. Every repeated frame carries it until `onFocused` sets IDLE.
    previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
    focusState = STATE_WAITING_LOCK;
    try {
      captureSession.setRepeatingRequest(previewBuilder.build(), captureCallback, backgroundHandler);
    } catch (CameraAccessException e) {
      e.printStackTrace();
    }
    return true;
  }

  private void onFocused()
  {
    DEBUG.out("onFocused");
    // Runs on the background thread from `captureCallback`. The listener is told on the UI thread.
    focusState = STATE_FOCUSED;
    post(new Runnable()
    {
      @Override
      public void run()
        {
          if (cameraCallback != null) cameraCallback.onCameraFocused();
        }
      });
    try {
      // Resets the trigger so the repeating frames stop restarting autofocus.
      previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
      captureSession.setRepeatingRequest(previewBuilder.build(), null, backgroundHandler);
    } catch (CameraAccessException e) {
      e.printStackTrace();
    }
    // A focus started by `setTouchFocus` alone stops here. A focus started by `capture` goes on to
    // take the picture and show the frozen frame.
    if (autoFocus && captureProgress) {
      takePicture();
      capturePreview(true);
    }
  }

  private void returnPreview()
  {
    // A one-shot cancel releases the AF lock. `previewRequest` then restarts the repeating preview
    // with face detection.
    previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
    try {
      captureSession.capture(previewBuilder.build(), null, backgroundHandler);
    } catch (CameraAccessException e) {
      e.printStackTrace();
    }
    previewRequest();
  }

  private void takePicture()
  {
    DEBUG.out("takePicture");
    CameraCaptureSession.CaptureCallback callback = new CameraCaptureSession.CaptureCallback()
    {
      @Override
      public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result)
      {
        // The still has completed. `onPictureTaken` clears `captureProgress`, and the preview
        // resumes; the JPEG itself arrives separately in `onImageAvailable`.
        onPictureTaken();
        returnPreview();
      }
    };
    try {
      CaptureRequest.Builder b = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
      // The still goes only to the JPEG reader, with the current orientation and the preview's
      // settings copied over.
      b.addTarget(imageReader.getSurface());
      b.set(CaptureRequest.JPEG_ORIENTATION, currentOrientation);
      previewSetting(b);
      captureSetting(b);
      // Repeating stops so the still is the only request in flight. The null handler delivers the
      // callback on the calling thread's looper.
      captureSession.stopRepeating();
      captureSession.capture(b.build(), callback, null);
    } catch (CameraAccessException e) {
      e.printStackTrace();
    }
  }

  private void onPictureTaken()
  {
    // Dismisses the frozen-frame popup.
    capturePreview(false);
    post(new Runnable()
    {
      @Override
      public void run()
      {
        if (cameraCallback != null) cameraCallback.onCameraCaptured();
      }
    });
    // Cleared last, so `capture` and `setTouchFocus` are usable again only after the still
    // completes.
    captureProgress = false;
  }

  @Override
  public void onPictureServerComplete(String path)
  {
    // Tags the saved file with the last fix from `onLocationChanged` when `locationEnable` is set,
    // then reports the gallery change.
    if (locationEnable) setLocation(location, path);
    if (cameraCallback != null) cameraCallback.onCameraGalleryChange();
  }

  private void prepareFlash(CaptureRequest.Builder b)
  {
    switch (aeMode) {
      case CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH:
      case CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH:
        b.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        DEBUG.out("FLASH");
        break;
    }
  }

  private void capturePreview(boolean show)
  {
    // Any earlier popup is dismissed in every case; with `show` false the field is cleared.
    if (popupCapture != null) popupCapture.dismiss();
    if (show) {
      Bitmap b = getBitmap();
      // Applies the view's current transform to the bitmap so the frozen frame matches the preview
      // as shown on screen.
      b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), getTransform(null), true);
      popupCapture = new PopupCapture(this, b);
    } else {
      popupCapture = null;
    }
  }

  private void burstInit()
  {
    // One base name is shared by every image in the burst; `burstNumber` tells them apart.
    burstName = PictureServer.makeFileName(Setting.HOME_DIR, "");
    burstNumber = 0;
    burstTime = System.currentTimeMillis();
    isBurst = true;
  }

  /**
   * Queues burstCountMax identical still requests at once. The callback counts completions, stops
   * the burst at the limit, and restores the preview once, at the limit or after
   * burstStop/burstCancel.
   */
  @Override
  public void burstStart()
  {
    // A second start while a burst runs is ignored.
    if (burstProgress) return;
    burstProgress = true;
    burstInit();
    CameraCaptureSession.CaptureCallback callback = new CameraCaptureSession.CaptureCallback()
    {
      // The counter and stop flag live in this callback instance, so each burst counts from zero.
      int counter;
      boolean stopped;
      @Override
      public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result)
      {
        counter++;
        DEBUG.out("burst", counter);
        if (cameraCallback != null) cameraCallback.onCameraBurstCount(counter);
        // The preview is restored only once. With `burstCountMax` 10, this happens on the 10th
        // completion, which also calls `burstStop`. If the user stops after the 4th, the 5th
        // completion sees `burstProgress` false and only restores the preview.
        if (!stopped && (!burstProgress || counter >= burstCountMax)) {
          stopped = true;
          if (burstProgress) burstStop();
          returnPreview();
        }
      }
    };
    try {
      List<CaptureRequest> a = new ArrayList<>();
      CaptureRequest.Builder b = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
      b.addTarget(imageReader.getSurface());
      b.set(CaptureRequest.JPEG_ORIENTATION, currentOrientation);
      previewSetting(b);
      captureSetting(b);
      // One request is built `burstCountMax` times, so every frame has identical settings.
      for (int i = 0; i < burstCountMax; i++) {
        a.add(b.build());
      }
      captureSession.captureBurst(a, callback, null);
    } catch (CameraAccessException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void burstStop()
  {
    burstProgress = false;
    DEBUG.out("time :", System.currentTimeMillis() - burstTime);
    // The listener is told on the UI thread, since burst callbacks may run elsewhere.
    post(new Runnable()
    {
      @Override
      public void run()
      {
        if (cameraCallback != null) cameraCallback.onCameraBurstStop();
      }
    });
  }

  @Override
  public void burstCancel()
  {
    // Unlike `burstStop`, this does not notify the listener.
    burstProgress = false;
  }

  @Override
  public void onBurstServer2Complete(int n, String path)
  {
    if (locationEnable) setLocation(location, path);
    // `n` is the burst image number from `onImageAvailable`, so the gallery change is reported
    // once, for image `burstCountMax`.
    if (n == burstCountMax && cameraCallback != null) cameraCallback.onCameraGalleryChange();
  }

  @Override
  public void autoFocus(boolean enable)
  {
    autoFocus = enable;
  }

  @Override
  public boolean autoFocusAvailable()
  {
    // True only for the back-facing camera.
    return currentCameraType == CameraCharacteristics.LENS_FACING_BACK;
  }

  @Override
  public Rect setTouchFocus(int x, int y, int radius)
  {
    // Returns null while a capture is running.
    if (captureProgress) return null;
    Rect aa = characteristics().get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    int dw = displayWidth;
    int dh = displayHeight;
    int pw = previewSize[currentCamera].width;
    int ph = previewSize[currentCamera].height;
    int aw = aa.width();
    int ah = aa.height();
    // map the touch point from display space into sensor active array space
    float vw = (float) aw * dw / pw;
    float vh = (float) ah * dh / ph;
    // Worked case: a 4000x3000 array, a 1080x2340 display, a 1080x607 preview, and a touch at
    // (540, 1170) with radius 100. This gives vw = 4000, vh ≈ 11565, a centre of (2000, 5782),
    // half-sizes 370 and 494, and offsets 0 and 4282.
    int vx = (int) (x * vw / dw);
    int vy = (int) (y * vh / dh);
    int sw = (int) (radius * vw / dw);
    int sh = (int) (radius * vh / dh);
    int ox = (int) ((vw-aw)/2);
    int oy = (int) ((vh-ah)/2);
    Rect r = new Rect(vx-sw, vy-sh, vx+sw, vy+sh);
    // Removes the centring offset. In the example, the rect (1630, 5288, 2370, 6276) becomes
    // (1630, 1006, 2370, 1994) in array coordinates.
    r.offset(-ox, -oy);
    // Clamps every edge into the active array, from 0 to its width and height.
    r.left = Math.max(r.left, 0);
    r.top = Math.max(r.top, 0);
    r.right = Math.max(r.right, 0);
    r.bottom = Math.max(r.bottom, 0);
    r.left = Math.min(r.left, aw);
    r.top = Math.min(r.top, ah);
    r.right = Math.min(r.right, aw);
    r.bottom = Math.min(r.bottom, ah);
    MeteringRectangle m = new MeteringRectangle(r, MeteringRectangle.METERING_WEIGHT_MAX);
    // Stored even when `focus` refuses below, so a later `capture` focuses on this area.
    touchArea = m;
    // Maps the clamped area back to display pixels. In the example it becomes (440, 1069, 639,
    // 1269), a 200-pixel square around the touch point.
    r.offset(ox, oy);
    r.left = (int) (r.left * (dw / vw));
    r.top = (int) (r.top * (dh / vh));
    r.right = (int) (r.right * (dw / vw));
    r.bottom = (int) (r.bottom * (dh / vh));
    // If `focus` refuses, because there is no session or a trigger is still waiting, no rectangle
    // is returned.
    if (!focus(m)) {
      r = null;
    }
    return r;
  }

  private void touchFocus(MeteringRectangle m)
  {
    previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
    previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
    previewBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{m});
    previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
    try {
      captureSession.setRepeatingRequest(previewBuilder.build(), new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result)
        {
          int af = result.get(CaptureResult.CONTROL_AF_STATE);
          if (af == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || af == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
            try {
              captureSession.setRepeatingRequest(previewRequest, null, backgroundHandler);
            } catch (CameraAccessException e) {
              e.printStackTrace();
            }
            postOnCameraFocused();
          }
        }
      }, backgroundHandler);
    } catch (CameraAccessException e) {
      e.printStackTrace();
    }
  }

  private void postOnCameraFocused()
  {
    post(new Runnable()
    {
      @Override
      public void run()
      {
        if (cameraCallback != null) cameraCallback.onCameraFocused();
      }
    });
  }

  @Override
  public boolean touchFocusAvailable()
  {
    // Set in `open` from the camera's features.
    return enableTouchFocus;
  }

  @Override
  public String videoStart()
  {
    videoServer = new VideoServer2();
    // A null path means the recorder could not be prepared, and the photo session is left as it
    // is.
    String path = videoServer.prepare(videoSize[currentCamera], 30, currentOrientation, this);
    if (path == null) {
      videoServer = null;
    } else {
      closeCaptureSession();
      List<Surface> a = new ArrayList<>();
      SurfaceTexture t = getSurfaceTexture();
      t.setDefaultBufferSize(videoSize[currentCamera].width, videoSize[currentCamera].height);
      try {
        // `previewBuilder` is replaced by a record-template builder, so setters during recording
        // act on the video request.
        previewBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
      } catch (CameraAccessException e) {
        e.printStackTrace();
        return null;
      }
      Surface s = new Surface(t);
      a.add(s);
      previewBuilder.addTarget(s);
      Surface v = videoServer.getSurface();
      a.add(v);
      previewBuilder.addTarget(v);
      try {
        camera.createCaptureSession(a, new CameraCaptureSession.StateCallback()
        {
          @Override
          public void onConfigured(@NonNull CameraCaptureSession session)
          {
            captureSession = session;
            previewRequest();
            videoServer.start();
          }

          @Override
          public void onConfigureFailed(@NonNull CameraCaptureSession session)
          {
          }
        }, backgroundHandler);
      } catch (CameraAccessException e) {
        e.printStackTrace();
        path = null;
      }
    }
    return path;
  }

  @Override
  public boolean videoStop()
  {
    if (videoServer != null) {
      videoServer.stop(getContext());
      closeCaptureSession();
      // The photo session is rebuilt at the preview size, so its JPEG reader also takes that size.
      createPreviewSession(previewSize[currentCamera]);
    }
    videoServer = null;
    return true;
  }

  @Override
  public void onVideoServer2Complete()
  {
    if (cameraCallback != null) cameraCallback.onCameraGalleryChange();
  }

  @Override
  public void onVideoServer2Limit()
  {
    // Reaching the recorder's limit ends the recording the same way a user stop does.
    videoStop();
  }

  @Override
  public void onVideoServer2Abnormal()
  {
    // The record session is closed and the photo session built again, as videoStop does.
    closeCaptureSession();
    createPreviewSession(previewSize[currentCamera]);
    videoServer = null;
  }

  private void rotation()
  {
    // Maps the display rectangle onto its transpose, centred at the same point, then rotates it
    // -90°. For example, with 1080x2340, x is scaled by 2340/1080 and y by 1080/2340, and the
    // rotation turns the stretched image to fill the view.
    int w = displayWidth;
    int h = displayHeight;
    Matrix m = new Matrix();
    RectF r1 = new RectF(0, 0, w, h);
    RectF r2 = new RectF(0, 0, h, w);
    float cx = r1.centerX();
    float cy = r1.centerY();
    r2.offset(cx - r2.centerX(), cy - r2.centerY());
    m.setRectToRect(r1, r2, Matrix.ScaleToFit.FILL);
    m.postRotate(-90, cx, cy);
    setTransform(m);
  }

  private void transform(int w, int h)
  {
    Matrix m = new Matrix();
    int sw = displayWidth;
    int sh = displayHeight;
    RectF r1 = new RectF(0, 0, sw, sh);
    // Like `rotation`, but the target rectangle is the fitted preview transposed, so after the
    // turn the image covers w by h. For example, 1080x607 lands centred in the view.
    RectF r2 = new RectF(0, 0, h, w);
    float cx = r1.centerX();
    float cy = r1.centerY();
    r2.offset(cx - r2.centerX(), cy - r2.centerY());
    m.setRectToRect(r1, r2, Matrix.ScaleToFit.FILL);
    m.postRotate(-90, cx, cy);
    setTransform(m);
  }

  @Override
  public void onDetectOrientation(int degree)
  {
  }

  @Override
  public void onDetectOrientationConfiguration(int degree)
  {
    // 0 stays 0, and any other value becomes 360 − degree; for example, 90 becomes 270.
    currentOrientation = degree == 0 ? 0 : 360 - degree;
  }

  @Override
  public void onLocationChanged(Location location)
  {
    // Keeps the latest fix for `setLocation` when saves complete.
    this.location = location;
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras)
  {

  }

  @Override
  public void onProviderEnabled(String provider)
  {

  }

  @Override
  public void onProviderDisabled(String provider)
  {

  }
}
