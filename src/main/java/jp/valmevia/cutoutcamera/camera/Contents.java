/*
 * Acts as the camera screen's controller: it wires the screen's buttons, popups, touch gestures
 * and the volume key to one ICamera, and turns the camera's callbacks into label text, toolbar
 * visibility and overlays. Setup is split in two steps. The constructor only creates the ICamera,
 * and init() runs when onICameraAttached arrives; only then are listeners registered and the zoom,
 * flash and picture-size lists read. Two flags, captureProgress and recordProgress, are shared by
 * the capture, burst, zoom and recording paths, and the toolbars are hidden while either is held.
 * Touches pass first to the two slide layouts and then to ScaleDetection, which calls back for
 * pinch zoom and for tap-to-focus, and the focus marks are drawn in dispatchDraw. Detaching from
 * the window stops any recording, drops the popups and cancels the recording timer.
 */
package jp.valmevia.cutoutcamera.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.hardware.Camera;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import jp.valmevia.cutoutcamera.MainActivity;
import jp.valmevia.cutoutcamera.R;
import jp.valmevia.cutoutcamera.camera.callback.CameraCallback;
import jp.valmevia.cutoutcamera.camera.callback.InterfaceImageConfig;
import jp.valmevia.cutoutcamera.camera.callback.InterfaceTableClick;
import jp.valmevia.cutoutcamera.camera.callback.KeyNotify;
import jp.valmevia.cutoutcamera.camera.popup.PopupConfigPicture;
import jp.valmevia.cutoutcamera.camera.popup.PopupConfigVideo;
import jp.valmevia.cutoutcamera.camera.popup.PopupGridChooser;
import jp.valmevia.cutoutcamera.camera.popup.PopupImageCorrection;
import jp.valmevia.cutoutcamera.camera.popup.PopupTable;
import jp.valmevia.cutoutcamera.camera.popup.PopupTimerConfig;
import jp.valmevia.cutoutcamera.camera.popup.PopupToolBox;
import jp.valmevia.cutoutcamera.camera.type.FpsRange;
import jp.valmevia.cutoutcamera.camera.type.Size;
import jp.valmevia.cutoutcamera.camera.ui.OrientateStateButton;
import jp.valmevia.cutoutcamera.camera.ui.ToggleDynamicButton;
import jp.valmevia.cutoutcamera.camera.ui.ToggleStaticButton;
import jp.valmevia.cutoutcamera.camera.utility.CameraInterface;
import jp.valmevia.cutoutcamera.camera.utility.ICamera;
import jp.valmevia.cutoutcamera.camera.utility.ScaleDetection;
import jp.valmevia.cutoutcamera.camera.utility.Setting;
import jp.valmevia.cutoutcamera.camera.utility.TimerPeriodic;
import jp.valmevia.cutoutcamera.camera.utility.ToolBox;
import jp.valmevia.cutoutcamera.camera.view.CameraGridView;
import jp.valmevia.cutoutcamera.camera.view.RoundFrameCapture;
import jp.valmevia.cutoutcamera.camera.view.RoundFrameRecord;
import jp.valmevia.cutoutcamera.camera.view.SlideLayout;
import jp.valmevia.cutoutcamera.include.DEBUG;

/**
 * Passes itself as the listener to every button, popup, gesture detector and camera callback it
 * creates, so all events land in the overrides below and are told apart by view id or by the state
 * value.
 */
public class Contents extends FrameLayout implements
            View.OnClickListener,
            View.OnLongClickListener,
            View.OnTouchListener,
            OrientateStateButton.Callback,
            ToggleDynamicButton.OnToggleDynamicListener,
            ToggleStaticButton.OnToggleStaticListener,
            ICamera.Callback,
            InterfaceTableClick,
            PopupImageCorrection.ImageCorrectionCallback,
            PopupTimerConfig.CameraTimerCallback,
            PopupConfigVideo.CallbackDismiss,
            PopupToolBox.Callback,
            PopupGridChooser.Callback,
            ScaleDetection.OnDetectionListener,
            InterfaceImageConfig,
            CameraCallback,
            RoundFrameCapture.TimerProgress,
            TimerPeriodic.Callback,
            KeyNotify {

    private final int CARTOON_HEIGHT_MAX = 1088;


    /**
     * Created in init() with this view as its listener, and cleared by release(). onTouch feeds
     * raw touch events into it.
     */
    private ScaleDetection scaleDetection;

    /**
     * Static, so one callback is shared by every instance and can be set without a reference to
     * the view. It is only used to forward gallery changes, and a null value is skipped.
     */
    private static ContentsCallback contentsCallback;

    /**
     * captureProgress is set by captureEnable(true) and cleared by onCameraCaptured,
     * onCameraBurstStop or a cancelled countdown. recordProgress is set at the start of
     * videoStart() and cleared by a successful videoStop() or by videoReset().
     */
    private boolean captureProgress, recordProgress;

    /**
     * Both hold values taken from the zoom list, not indices. zoomInit is the value at the start
     * of the current pinch, and pinch factors are applied to it. zoomCurrent is the last value
     * chosen.
     */
    private int zoomInit, zoomCurrent;
    /**
     * Exists only while a recording runs. It drives onTimerPeriodic to refresh the elapsed time
     * and file size label, and both videoStop() and release() cancel it.
     */
    private TimerPeriodic timerPeriodic;
    /**
     * Holds what camera.videoStart() returned. A null value or an empty string means the start
     * failed, and onTimerPeriodic reads the path to show the growing file's size.
     */
    private String videoFilePath;

    /**
     * A square in view coordinates around the last tap, drawn by dispatchDraw. It stays non-null
     * until onCameraFocused clears it, and while it is set, flash changes are ignored.
     */
    private Rect rectFocus;
    private Paint penFocus = new Paint();

    /**
     * Holds the rectangle that camera.setTouchFocus returned for the last accepted tap.
     */
    private Rect rectReflect;
    private Paint penReflect = new Paint();

    private ICamera camera;

    /**
     * Zoom values reported by the camera, with the first entry used as the 1x baseline. It is null
     * when the camera offers no zoom, and onScale checks for that.
     */
    private List<Integer> zoom = new ArrayList<>();

    /**
     * record() uses this to choose between starting and stopping. It changes only when
     * videoStart() or videoStop() report success, or through videoReset().
     */
    private boolean videoEnable;

    private PopupImageCorrection popupImageCorrection;
    private PopupTable popupTable;
    private PopupConfigPicture popupConfigPicture;
    private PopupConfigVideo popupConfigVideo;
    private PopupToolBox popupToolBox;
    private PopupTimerConfig popupTimerConfig;

    /**
     * Self-timer length in seconds, set by onTimerConfigChange. Zero means capture() shoots at
     * once.
     */
    private int timerValue;


    public static void setCallback(ContentsCallback callback) {
        contentsCallback = callback;
    }


    /**
     * Only creates the ICamera with this view as its owner. The rest of the setup waits for
     * onICameraAttached, which runs init().
     */
    public Contents(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        camera = new ICamera(this);
    }

    @Override
    protected void onAttachedToWindow() {
        DEBUG.out("Contents: onAttachedToWindow");
        super.onAttachedToWindow();
    }


    @Override
    protected void onDetachedFromWindow() {
        DEBUG.out("Contents: onDetachedFromWindow");
        // release() runs before super, so any recording is stopped through videoStop() while this
        // view is still attached.
        release();
        super.onDetachedFromWindow();
    }

    @Override
    public void onICameraAttached() {
        init();
    }

    /**
     * Only hides the recording time label, the same step that init() takes before the flash setup.
     */
    private void _init() {
        findViewById(R.id.textRecordingTime).setVisibility(GONE);
    }

    private void init() {
        Context context = getContext();


        // The white pen draws the tap focus corners in drawFocusArea. Both pens are stroked at 2
        // px with anti-aliasing.
        penFocus.setStyle(Paint.Style.STROKE);
        penFocus.setStrokeWidth(2);
        penFocus.setAntiAlias(true);
        penFocus.setColor(Color.WHITE);

        penReflect.setStyle(Paint.Style.STROKE);
        penReflect.setStrokeWidth(2);
        penReflect.setAntiAlias(true);
        penReflect.setColor(Color.YELLOW);

        scaleDetection = new ScaleDetection(context, this);

        // The elapsed time label stays hidden until videoStart() succeeds.
        findViewById(R.id.textRecordingTime).setVisibility(GONE);
        initFlashMode();

        // When a zoom list exists, its first entry seeds both zoomInit and zoomCurrent, so
        // zoomText divides that entry by itself and shows "1x".
        zoom = camera.zoomList();
        if (zoom != null) {
            zoomCurrent = zoomInit = zoom.get(0);
            zoomText(zoomCurrent);
        }
        // The controls work with or without zoom.
        {

            findViewById(R.id.buttonHelp).setOnClickListener(this);
            findViewById(R.id.layoutHelp).setOnClickListener(this);
            findViewById(R.id.buttonSettings).setOnClickListener(this);

            findViewById(R.id.buttonCapture).setOnClickListener(this);
            findViewById(R.id.buttonCapture).setOnLongClickListener(this);
            findViewById(R.id.buttonSwitchCamera).setOnClickListener(this);

            findViewById(R.id.buttonImageConfig).setOnClickListener(this);
            findViewById(R.id.buttonConfigOption).setOnClickListener(this);

            findViewById(R.id.buttonToolbox).setOnClickListener(this);
            findViewById(R.id.buttonFocusMode).setOnClickListener(this);

            findViewById(R.id.buttonEffect).setOnClickListener(this);

            findViewById(R.id.buttonResolution).setOnClickListener(this);
            findViewById(R.id.buttonMenuOption).setOnClickListener(this);


            findViewById(R.id.buttonTimerConfig).setOnClickListener(this);

            findViewById(R.id.buttonGrid).setOnClickListener(this);

            // The auto-focus and torch buttons report an on/off state through
            // onClickOrientateState. The video and switch-capture buttons report a drawable id
            // through onClickToggleStatic.
            OrientateStateButton autoFocusButton = (OrientateStateButton) findViewById(R.id.buttonAutoFocus);
            autoFocusButton.setCallback(this);

            OrientateStateButton torchButton = (OrientateStateButton) findViewById(R.id.buttonTorch);
            torchButton.setCallback(this);

            ToggleStaticButton videoButton = (ToggleStaticButton) findViewById(R.id.buttonVideo);
            videoButton.setOnToggleListener(this);

            ToggleStaticButton switchCaptureButton = (ToggleStaticButton) findViewById(R.id.buttonSwitchCapture);
            switchCaptureButton.setOnToggleListener(this);

            // Every touch on this layout goes to onTouch, which decides whether it reaches the
            // scale detector.
            this.setOnTouchListener(this);

            camera.setCallback(this);

            // Registers this view as the KeyNotify receiver held by MainActivity, so volume key
            // events arrive at onKeyVolume.
            MainActivity.setKeyNotify(this);

            // Selects the first reported picture size as the starting size. The list must not be
            // empty, since get(0) throws on an empty list.
            List<Size> pictureSizes = camera.pictureSizeList();
            camera.pictureSize(pictureSizes.get(0));

            // Creates Setting.HOME_DIR, along with any missing parent folders, if it does not
            // exist yet.
            File homeDir = new File(Setting.HOME_DIR);
            if (!homeDir.exists()) {
                homeDir.mkdirs();
            }
        }
    }

    /**
     * Rebuilds the flash button's icon cycle from the camera's modes. It runs again after each
     * camera switch, because another camera may report other modes or none. When the list is null,
     * the button is hidden and no listener is set.
     */
    private void initFlashMode() {
        ToggleDynamicButton flashButton = (ToggleDynamicButton) findViewById(R.id.buttonFlash);
        List<Integer> icons = new ArrayList<>();
        List<String> list = camera.flashModeList();
        if (list == null) {
            flashButton.setVisibility(GONE);
        } else {
            flashButton.setVisibility(VISIBLE);
            // The first entry is the current mode, the rest are the supported modes
            String text = list.remove(0);
            // Looks up the current mode among the supported ones, falling back to the first entry
            // when it is absent. For example, [auto, off, auto, on] becomes the text "auto" and
            // the list [off, auto, on], giving an index of 1.
            int index = list.indexOf(text);
            if (index == -1) {
                index = 0;
            }

            // Maps each supported mode to its icon in list order, so the button's states are these
            // drawable ids. Modes other than off, auto, on and red-eye add no icon.
            for (String str : list) {
                if (str.equals(Camera.Parameters.FLASH_MODE_OFF)) {
                    icons.add(R.drawable.ic_flash_off_24dp);
                } else if (str.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                    icons.add(R.drawable.ic_flash_auto_24dp);
                } else if (str.equals(Camera.Parameters.FLASH_MODE_ON)) {
                    icons.add(R.drawable.ic_flash_on_24dp);
                } else if (str.equals(Camera.Parameters.FLASH_MODE_RED_EYE)) {
                    icons.add(R.drawable.ic_flash_remove_red_eye_24dp);
                }
            }
            flashButton.attachIcon(icons, index);
            flashButton.setOnToggleListener(this);
        }
    }

    /**
     * Stops any recording first through videoStop(), which does nothing when none runs. It then
     * drops the scale detector and the popup references and cancels the periodic timer if one
     * exists.
     */
    private void release() {

        videoStop();

        if (scaleDetection != null) {
            scaleDetection = null;
        }

        if (popupImageCorrection != null) {
            popupImageCorrection = null;
        }

        if (popupConfigPicture != null) {
            popupConfigPicture = null;
        }

        if (popupConfigVideo != null) {
            popupConfigVideo = null;
        }

        if (popupTable != null) {
            popupTable = null;
        }

        if (popupToolBox != null) {
            popupToolBox = null;
        }

        if (popupTimerConfig != null) {
            popupTimerConfig = null;
        }

        if (timerPeriodic != null) {
            timerPeriodic.cancel();
        }
        timerPeriodic = null;

    }

    /**
     * INVISIBLE rather than GONE keeps the auto-focus container's space in the layout. This is
     * called after a camera switch because the new camera may not support auto focus.
     */
    private void checkAutoFocus() {
        if (camera.autoFocusAvailable()) {
            findViewById(R.id.containerAutoFocus).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.containerAutoFocus).setVisibility(INVISIBLE);
        }
    }

    private void help(boolean enable) {
        if (enable) {
            findViewById(R.id.layoutHelp).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.layoutHelp).setVisibility(GONE);
        }
    }


    /**
     * Requires the view's context to be MainActivity. The cast throws for any other context.
     */
    private void settings() {
        MainActivity mainActivity = (MainActivity) getContext();
        mainActivity.preference();
    }


    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id. A click on the help overlay itself closes it again
        // through help(false).
        switch (view.getId()) {
            case R.id.buttonCapture:
                capture();
                break;
            case R.id.buttonSwitchCamera:
                switchCamera();
                break;
            case R.id.buttonImageConfig:
                imageConfig();
                break;
            case R.id.buttonConfigOption:
                configOption();
                break;
            case R.id.buttonToolbox:
                toolbox();
                break;
            case R.id.buttonFocusMode:
                focusMode();
                break;
            case R.id.buttonEffect:
                effectList();
                break;
            case R.id.buttonResolution:
                resolution();
                break;
            case R.id.buttonHelp:
                help(true);
                break;
            case R.id.buttonSettings:
                settings();
                break;
            case R.id.buttonMenuOption:
                menuOption();
                break;
            case R.id.buttonTimerConfig:
                timerConfig();
                break;
            case R.id.buttonGrid:
                grid();
                break;
            case R.id.layoutHelp:
                help(false);
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Only a long press on the capture button starts a burst. Returning true consumes that
        // press, so Android does not also deliver a click for it.
        boolean result = false;
        switch (view.getId()) {
            case R.id.buttonCapture:
                burst();
                result = true;
                break;
        }
        return result;
    }


    @Override
    public void onClickOrientateState(View button, boolean state) {
        switch (button.getId()) {
            case R.id.buttonAutoFocus:
                autoFocus(state);
                break;
            case R.id.buttonTorch:
                torch(state);
                break;
        }
    }

    @Override
    public void onClickToggleDynamic(View button, int state) {
        switch (button.getId()) {
            case R.id.buttonFlash:
                flash(state);
                break;
        }
    }

    @Override
    public void onClickToggleStatic(View button, int state) {
        // The video button toggles recording whatever state it reports. Only the switch-capture
        // button's state is used, as a drawable id.
        switch (button.getId()) {
            case R.id.buttonVideo:
                record();
                break;
            case R.id.buttonSwitchCapture:
                switchCapture(state);
                break;
        }
    }

    /**
     * The state is the button's current drawable id. The videocam icon selects picture mode,
     * showing the capture frame and attaching the camera for pictures, and the photo icon selects
     * video mode. isCamera() tests the same id, so the two must stay in step. Any other id changes
     * nothing.
     */
    private void switchCapture(int state) {
        View frameCapture = findViewById(R.id.roundFrameCapture);
        View frameRecord = findViewById(R.id.roundFrameRecord);

        switch (state) {
            case R.drawable.ic_videocam_24dp:
                frameRecord.setVisibility(View.INVISIBLE);
                frameCapture.setVisibility(View.VISIBLE);
                camera.attachPicture();
                break;
            case R.drawable.ic_photo_camera_24dp:
                frameCapture.setVisibility(View.INVISIBLE);
                frameRecord.setVisibility(View.VISIBLE);
                camera.attachVideo();
                break;
        }
    }

    /**
     * True in picture mode. The test is the same drawable id check that switchCapture uses.
     */
    private boolean isCamera() {
        ToggleStaticButton button = (ToggleStaticButton) findViewById(R.id.buttonSwitchCapture);
        return button.currentId() == R.drawable.ic_videocam_24dp;
    }


    private void configOption() {
        SlideLayout layout = (SlideLayout) findViewById(R.id.layoutConfigOption);
        layout.toggle();
    }

    private void menuOption() {
        SlideLayout layout = (SlideLayout) findViewById(R.id.layoutMenuOption);
        layout.toggle();
    }


    private void autoFocus(boolean state) {
        camera.autoFocus(state);
    }


    /**
     * A press while the capture frame is active cancels it and releases the capture flag.
     * Otherwise the flag is taken first, which fails while a capture or recording is in progress,
     * and then either the countdown starts or the shot is taken at once.
     */
    private void capture() {
        RoundFrameCapture capture = (RoundFrameCapture) findViewById(R.id.roundFrameCapture);
        if (capture.isActive()) {
            capture.cancel();
            captureEnable(true);
        } else {
            if (captureEnable(true)) {
                if (timerValue != 0) {
                    timer(timerValue);
                } else {
                    _capture();
                }
            }
        }
    }

    /**
     * Takes the same capture flag as a single shot, so it is refused during a capture or a
     * recording. The progress indicator shown here is hidden again by onCameraBurstComplete.
     */
    private void burst() {
        if (captureEnable(true)) {
            findViewById(R.id.progressWorking).setVisibility(VISIBLE);
            camera.burstStart();
        }
    }

    private void timer(int timerValue) {
        RoundFrameCapture capture = (RoundFrameCapture) findViewById(R.id.roundFrameCapture);
        // Converts seconds to milliseconds, so a timer value of 3 gives 3000. This view is passed
        // in to receive onCaptureTimerFinish or onCaptureTimerCancel.
        capture.setTimerIndicator(timerValue * 1000, this);
    }

    @Override
    public void onCaptureTimerFinish() {
        _capture();
    }

    @Override
    public void onCaptureTimerCancel() {
        // post() runs the flag release and the toolbar change on the UI thread, since they change
        // view visibility.
        post(new Runnable() {
            @Override
            public void run() {
                captureEnable(false);
            }
        });
    }

    /**
     * captureProgress stays set until onCameraCaptured releases it.
     */
    private void _capture() {
        camera.capture();
    }

    @Override
    public void onCameraCaptured() {
        captureEnable(false);
    }

    @Override
    public void onCameraBurstStop() {
        captureEnable(false);
    }


    /**
     * With true it acts as a lock. It returns false without changing anything if a capture or
     * recording already holds the flags, and otherwise it hides the toolbars and sets
     * captureProgress. With false it always restores the toolbars and clears the flag, even when
     * the flag was not set, and returns true.
     */
    private boolean captureEnable(boolean enable) {
        if (enable) {
            if (captureProgress || recordProgress) {
                return false;
            }
            enableToolbar(false);
            captureProgress = true;
        } else {
            enableToolbar(true);
            captureProgress = false;
        }
        return true;
    }

    private void enableToolbar(boolean enable) {
        if (enable) {
            findViewById(R.id.layoutTool1).setVisibility(VISIBLE);
            findViewById(R.id.layoutTool2).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.layoutTool1).setVisibility(GONE);
            findViewById(R.id.layoutTool2).setVisibility(GONE);
        }
    }


    /**
     * videoEnable changes only when the start or stop reports success, so a failed stop leaves
     * recording marked as running.
     */
    private void record() {
        if (!videoEnable) {
            if (videoStart()) {
                videoEnable = true;
            }
        } else {
            if (videoStop()) {
                videoEnable = false;
            }
        }
    }

    /**
     * Marks recording and hides the toolbars before asking the camera to start. Every failure path
     * below undoes both, so the screen never stays locked after a failed start. Only
     * recordProgress is checked, not captureProgress. It returns true only when a usable file path
     * came back.
     */
    private boolean videoStart() {
        boolean done = false;

        if (!recordProgress) {
            recordProgress = true;
            enableToolbar(false);

            videoFilePath = camera.videoStart();

            // null means the camera could not start with the current size and the user is told. An
            // empty path means the start did not happen and the state is reset with no message.
            // Either way the toolbars come back.
            if (videoFilePath == null) {
                // recordProgress is still true at this point, so videoStop() asks the camera to
                // stop and, if that succeeds, performs the usual cleanup. videoReset() then clears
                // the flags either way.
                videoStop();
                enableToolbar(true);
                ToolBox.errorMessage(getContext(), R.string.errorVideoResolution);
                videoReset();
            } else if (videoFilePath.equals("")) {
                enableToolbar(true);
                videoReset();
            } else {
                // On success, the periodic timer starts updating the time and size label, and the
                // record frame is switched to its stop look.
                timerPeriodic = new TimerPeriodic(this, 0, 1000);
                findViewById(R.id.textRecordingTime).setVisibility(VISIBLE);

                RoundFrameRecord frameRecord = (RoundFrameRecord) findViewById(R.id.roundFrameRecord);
                frameRecord.setStop();

                done = true;

            }
        }
        return done;
    }

    /**
     * Returns the video button to its reset state and clears both recording flags, without asking
     * the camera to stop.
     */
    private void videoReset() {
        ToggleStaticButton button = (ToggleStaticButton) findViewById(R.id.buttonVideo);
        button.reset();

        videoEnable = false;
        recordProgress = false;
    }

    /**
     * Acts only while recordProgress is set, and only when camera.videoStop() returns true. If the
     * camera refuses, every flag and view stays as it was and the method returns false. On success
     * it restores the toolbars, cancels the timer, hides the label and resets the frame and the
     * button.
     */
    private boolean videoStop() {
        boolean done = false;

        if (recordProgress) {
            boolean stop = camera.videoStop();
            if (stop) {
                enableToolbar(true);

                if (timerPeriodic != null) {
                    timerPeriodic.cancel();
                }
                timerPeriodic = null;

                findViewById(R.id.textRecordingTime).setVisibility(GONE);

                RoundFrameRecord frameRecord = (RoundFrameRecord) findViewById(R.id.roundFrameRecord);
                ToggleStaticButton button = (ToggleStaticButton) findViewById(R.id.buttonVideo);
                frameRecord.setStart();
                button.reset();

                recordProgress = false;
                done = true;
            }
        }
        return done;
    }

    @Override
    public void onTimerPeriodic(int ms) {
        TextView textView = (TextView) findViewById(R.id.textRecordingTime);

        // Splits the elapsed milliseconds into minutes and seconds. For example, 75000 gives 1
        // minute and 15 seconds, shown as "01:15". Minutes wrap at 60, so 3600000 shows "00:00".
        int sec = ms / 1000 % 60;
        int min = ms / 1000 / 60 % 60;

        // The label is refreshed only while the recording file exists, and its size comes from the
        // file's current length on disk.
        File file = new File(videoFilePath);
        if (file.exists()) {
            long size = file.length();

            textView.setText(String.format(
                    "%02d:%02d\n%s",
                    min,
                    sec,
                    textFileSize(size)));
        }
    }

    /**
     * Picks the unit from floor(log base 1024 of the size) and scales the size to match. For
     * example, 1536 gives 1.058, which becomes 1, so 1536 / 1024 is formatted as "1.5 kB". A size
     * of 500 gives 0 and "500 B", and any size of 0 or less returns "0B" without a space.
     * DecimalFormat uses the default locale's separators.
     */
    private String textFileSize(long size) {
        String text = null;

        if (size <= 0)
            text = "0B";
        else {
            String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
            int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
            text = new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) +
                    " " +
                    units[digitGroups];
        }
        return text;
    }

    @Override
    public void onCameraFocused() {
        // Clears the focus square and redraws so the corner marks disappear. This also lets flash
        // changes through again.
        rectFocus = null;
        invalidate();
    }

    @Override
    public void onCameraPictureSizeChanged(Size picture, Size preview) {
        TextView text = (TextView) findViewById(R.id.textSize);
        // The "P" prefix marks picture sizes, and onCameraVideoSizeChanged uses "V" for video
        // sizes. Both resize the grid overlay to the preview size.
        text.setText("P " + picture.width + " x " + picture.height);

        gridSize(preview);
    }


    @Override
    public void onCameraVideoSizeChanged(Size video, Size preview) {
        TextView text = (TextView) findViewById(R.id.textSize);
        text.setText("V " + video.width + " x " + video.height);

        gridSize(preview);
    }

    @Override
    public void onCameraSwitched() {
        // Shows the switch button again, after switchCamera() hid it for the duration of the
        // switch.
        findViewById(R.id.containerSwitchCamera).setVisibility(VISIBLE);
    }

    @Override
    public void onCameraBurstCount(int count) {
        // Shares the textNotify label with the zoom ratio, so the burst count replaces the zoom
        // text.
        TextView textView = (TextView) findViewById(R.id.textNotify);
        textView.setText("" + count);
    }

    @Override
    public void onCameraBurstComplete() {
        // Posted so that hiding the progress indicator runs on the UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.progressWorking).setVisibility(INVISIBLE);
            }
        });
    }

    @Override
    public void onCameraGalleryChange() {
        if (contentsCallback != null) {
            contentsCallback.onContentsGalleryChange();
        }
    }


    /**
     * Hides the switch and auto-focus containers first. The switch itself is posted, so it runs
     * after the current click handling returns. It then rebuilds the flash button and the
     * auto-focus visibility for the new camera.
     */
    private void switchCamera() {
        findViewById(R.id.containerSwitchCamera).setVisibility(INVISIBLE);
        findViewById(R.id.containerAutoFocus).setVisibility(INVISIBLE);


        post(new Runnable() {
            @Override
            public void run() {
                camera.switchCamera();
                initFlashMode();
                checkAutoFocus();
            }
        });

    }

    /**
     * Ignored while recording. The focus square spans diff pixels on each side of the tap, so a
     * tap at (300, 400) gives (200, 300)-(400, 500). Nothing is drawn when the camera returns null
     * for the tap.
     */
    private void touchFocus(int x, int y) {
        if (!recordProgress) {
            int diff = 100;

            Rect rect = camera.setTouchFocus(x, y, diff);
            if (rect != null) {
                rectFocus = new Rect(
                        x - diff,
                        y - diff,
                        x + diff,
                        y + diff);

                rectReflect = rect;

                invalidate();
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The focus marks are drawn after the children, so they appear on top of them.
        super.dispatchDraw(canvas);

        if (rectFocus != null) {
            drawFocusArea(canvas, rectFocus, penFocus);
        }
    }

    /**
     * Draws only the four corners of the rectangle, each with two strokes margin pixels long. For
     * the rectangle (200, 300)-(400, 500), the top-left corner runs from (200, 320) to (200, 300)
     * to (220, 300).
     */
    private void drawFocusArea(Canvas canvas, Rect rect, Paint paint) {
        int margin = 20;

        Path path = new Path();
        path.moveTo(rect.left, rect.top + margin);
        path.lineTo(rect.left, rect.top);
        path.lineTo(rect.left + margin, rect.top);

        path.moveTo(rect.right - margin, rect.top);
        path.lineTo(rect.right, rect.top);
        path.lineTo(rect.right, rect.top + margin);

        path.moveTo(rect.right, rect.bottom - margin);
        path.lineTo(rect.right, rect.bottom);
        path.lineTo(rect.right - margin, rect.bottom);

        path.moveTo(rect.left + margin, rect.bottom);
        path.lineTo(rect.left, rect.bottom);
        path.lineTo(rect.left, rect.bottom - margin);

        canvas.drawPath(path, paint);

    }

    private void flash(int state) {
        // Flash changes are ignored while a tap focus is pending, that is, while rectFocus is set.
        // An unrecognised state falls back to FLASH_AUTO.
        if (rectFocus == null) {

            CameraInterface.FLASH_MODE mode = CameraInterface.FLASH_MODE.FLASH_AUTO;

            switch (state) {
                case R.drawable.ic_flash_auto_24dp: {
                    mode = CameraInterface.FLASH_MODE.FLASH_AUTO;
                }
                break;
                case R.drawable.ic_flash_off_24dp: {
                    mode = CameraInterface.FLASH_MODE.FLASH_OFF;
                }
                break;
                case R.drawable.ic_flash_on_24dp: {
                    mode = CameraInterface.FLASH_MODE.FLASH_ON;
                }
                break;
                case R.drawable.ic_flash_remove_red_eye_24dp: {
                    mode = CameraInterface.FLASH_MODE.FLASH_RED_EYE;
                }
                break;
                default: {

                }
            }
            camera.flashMode(mode);
        }
    }

    private void torch(boolean state) {
        camera.torch(state);
    }

    /**
     * The index points into the zoom list. The label shows the zoom value at that index, and the
     * camera receives the index itself.
     */
    private void zoom(int index) {
        zoomText(zoom.get(index));
        camera.zoom(index);
    }

    private void zoomText(int value) {
        TextView textView = (TextView) findViewById(R.id.textNotify);
        // The ratio is taken against the first zoom entry. With [100, 150, 200], a value of 150
        // shows "1.50x", and a value of 100 shows "1x". The format uses the default locale, so the
        // decimal mark may vary.
        float r = (float) value / zoom.get(0);
        if (r == 1.0f) {
            textView.setText("1x");
        } else {
            textView.setText(String.format("%.2fx", r));
        }
    }


    /**
     * Opens the popup for the current mode, either picture sizes with the current JPEG quality or
     * video sizes. An earlier popup of the same kind is dismissed first, so only one is open at a
     * time.
     */
    private void resolution() {
        if (isCamera()) {
            List<Size> sizes = camera.pictureSizeList();
            int jpegQuality = camera.getJpegQuality();

            if (popupConfigPicture != null) {
                popupConfigPicture.dismiss();
            }
            popupConfigPicture = new PopupConfigPicture(sizes, jpegQuality, this, this);
        } else {
            List<Size> sizes = camera.videoSizeList();
            if (popupConfigVideo != null) {
                popupConfigVideo.dismiss();
            }
            popupConfigVideo = new PopupConfigVideo(sizes, this, this, this);
        }
    }

    private void toolbox() {
        // The popup receives the supported FPS range and the current FPS. Changes come back
        // through onImageFpsSelect.
        FpsRange pair = camera.getFps();
        int current = camera.getFpsCurrent();

        if (popupToolBox != null) {
            popupToolBox.dismiss();
        }
        popupToolBox = new PopupToolBox(pair, current, this, this);
    }

    @Override
    public void onImageSizeSelect(Size size) {
        // The chosen size goes to pictures or video depending on the mode at the time of
        // selection.
        if (isCamera()) {
            camera.pictureSize(size);
        } else {
            camera.videoSize(size);
        }
    }

    @Override
    public void onImageQualitySelect(int quality) {
        // 写真
        camera.setJpegQuality(quality);
    }


    @Override
    public void onVideoConfigDismiss() {

    }

    @Override
    public void onImageFpsSelect(int min, int max, int value) {
        camera.setFps(min, max, value);
    }

    /**
     * The "manual" entry is removed before the list is shown. popupTable is shared with
     * effectList, so opening either one dismisses the other, and onTableClick tells them apart by
     * the button id passed in here.
     */
    private void focusMode() {
        List<String> list = camera.focusModeList();
        if (list.contains("manual")){
            list.remove("manual");
        }
        if (popupTable != null) {
            popupTable.dismiss();
        }
        popupTable = new PopupTable(this, R.id.buttonFocusMode, R.string.focusMode, list, R.layout.camera_popup_table, this);
    }

    private void effectList() {
        List<String> list = camera.effectList();
        if (popupTable != null) {
            popupTable.dismiss();
        }
        popupTable = new PopupTable(this, R.id.buttonEffect, R.string.effects, list, R.layout.camera_popup_table, this);
    }

    @Override
    public void onTableClick(int id, String text, int position) {
        switch (id) {
            case R.id.buttonFocusMode:
                camera.focusMode(text);
                break;
            case R.id.buttonEffect:
                camera.effect(text);
                break;
        }

    }

    /**
     * Reads every current value the correction popup needs. imageConfigUpdate repeats the same
     * queries for an open popup, so the two lists must change together.
     */
    private void imageConfig() {
        List<String> isoList = camera.isoList();
        List<Float> exposureList = camera.exposureList();
        List<String> whiteBalanceList = camera.whiteBalanceList();
        List<String> sceneList = camera.sceneModeList();

        List<Long> exposureTimeRange = camera.exposureTimeRange();

        // 自動露出ロック
        boolean aelSupported = camera.isAutoExposureLockSupported();
        boolean aelValue = camera.autoExposureLock();

        // ホワイトバランスロック
        boolean awbSupported = camera.isAutoWhiteBalanceLockSupported();
        boolean awbValue = camera.autoWhiteBalanceLock();

        if (popupImageCorrection != null) {
            popupImageCorrection.dismiss();
        }
        popupImageCorrection = new PopupImageCorrection(
                isoList,
                exposureTimeRange,
                exposureList,
                whiteBalanceList,
                sceneList,
                aelSupported,
                aelValue,
                awbSupported,
                awbValue,
                this, this);
    }

    /**
     * Runs after ISO, white balance, scene mode or either lock changes, so the open popup shows
     * the values read back from the camera. Shutter speed and exposure changes do not refresh it.
     * It does nothing when the popup is closed.
     */
    private void imageConfigUpdate() {
        if (popupImageCorrection != null) {
            List<String> isoList = camera.isoList();
            List<Float> exposureList = camera.exposureList();
            List<String> whiteBalanceList = camera.whiteBalanceList();
            List<String> sceneList = camera.sceneModeList();

            List<Long> exposureTimeRange = camera.exposureTimeRange();

            // 自動露出ロック
            boolean aelSupported = camera.isAutoExposureLockSupported();
            boolean aelValue = camera.autoExposureLock();

            // ホワイトバランスロック
            boolean awbSupported = camera.isAutoWhiteBalanceLockSupported();
            boolean awbValue = camera.autoWhiteBalanceLock();

            popupImageCorrection.update(
                    isoList,
                    exposureTimeRange,
                    exposureList,
                    whiteBalanceList,
                    sceneList,
                    aelSupported,
                    aelValue,
                    awbSupported,
                    awbValue);
        }
    }

    @Override
    public void onImageIso(String str) {
        camera.iso(str);
        imageConfigUpdate();
    }

    @Override
    public void onImageShutterSpeed(long shutterSpeed) {
        camera.exposureTime(shutterSpeed);
    }

    @Override
    public void onImageExposure(float value) {
        // 露出補正
        camera.exposure(value);

    }

    @Override
    public void onImageWhiteBalance(String whiteBalance) {
        camera.whiteBalance(whiteBalance);
        imageConfigUpdate();
    }

    @Override
    public void onImageSceneMode(String sceneMode) {
        camera.sceneMode(sceneMode);
        imageConfigUpdate();
    }

    @Override
    public void onImageAutoExposureLock(boolean value) {
        camera.autoExposureLock(value);
        imageConfigUpdate();
    }


    @Override
    public void onImageAutoWhiteBalanceLock(boolean value) {
        camera.autoWhiteBalanceLock(value);
        imageConfigUpdate();
    }

    @Override
    public void onImageCorrectionDismiss() {
        // Clearing the reference makes imageConfigUpdate skip refreshes until the popup is opened
        // again.
        popupImageCorrection = null;
    }

    private void timerConfig() {
        if (popupTimerConfig != null) {
            popupTimerConfig.dismiss();
        }
        // The popup opens with the current seconds value. A new value arrives through
        // onTimerConfigChange and takes effect on the next capture() call.
        popupTimerConfig = new PopupTimerConfig(timerValue, this, this);
    }

    @Override
    public void onTimerConfigChange(int value) {
        timerValue = value;
    }

    @Override
    public void onTimerConfigDismiss() {
        popupTimerConfig = null;
    }


    /**
     * The grid chooser is not stored. The choice comes back through onGridChooser.
     */
    private void grid() {
        new PopupGridChooser(
                this, R.string.grid, this);

    }

    @Override
    public void onGridChooser(int index) {
        gridSelect(index);
    }

    private void gridSelect(int style) {
        View view = getRootView();
        // The grid view is looked up from the root view, since it sits outside this layout.
        CameraGridView cameraGridView = (CameraGridView) view.findViewById(R.id.cameraGridView);
        cameraGridView.select(style);
    }

    private void gridSize(Size preview) {
        View view = getRootView();
        CameraGridView cameraGridView = (CameraGridView) view.findViewById(R.id.cameraGridView);
        cameraGridView.size(preview);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        SlideLayout layoutConfigOption = (SlideLayout) findViewById(R.id.layoutConfigOption);
        SlideLayout layoutMenuOption = (SlideLayout) findViewById(R.id.layoutMenuOption);
        // If either slide layout's cancel() returns true, the event does not reach the scale
        // detector. Because of the && short-circuit, the menu layout's cancel() is not called when
        // the config layout's already returned true. Returning true keeps the rest of the gesture
        // coming to this listener.
        if (!layoutConfigOption.cancel()
                && !layoutMenuOption.cancel()) {
            scaleDetection.onTouchEvent(event);
        }
        return true;
    }


    @Override
    public void onScale(float factor) {
        // Zoom is frozen during a capture, and a camera without zoom ratios has none.
        if (!captureProgress && zoom != null) {
            // Scales the zoom from the pinch start and picks the first list value at or above the
            // target. With [100, 120, 150, 200] and zoomInit 120, a factor of 1.4 gives 168, which
            // selects 200. A factor of 0.5 gives 60, which is raised to 100. A factor of 3 gives
            // 360, which runs past the end and is clamped to the last entry.
            int current = (int) (zoomInit * factor);
            current = Math.max(current, zoom.get(0));
            int index = 0;
            for (int value : zoom) {
                // ズーム倍率
                if (value >= current) {
                    break;
                }
                ++index;
            }
            index = Math.min(index, zoom.size() - 1);
            zoomCurrent = zoom.get(index);
            zoom(index);
        }
    }


    @Override
    public void onScaleBegin(float factor) {
        // Each pinch scales from the zoom in use when it began, not from the zoom at startup.
        zoomInit = zoomCurrent;
    }

    @Override
    public void onScaleEnd(float factor) {

    }

    @Override
    public void onTapUp(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // The tap counts as a focus request only if the camera supports touch focus. The float
        // coordinates are truncated to whole pixels.
        if (camera.touchFocusAvailable()) {
            touchFocus((int) x, (int) y);
        }
    }


    /**
     * Implemented by whoever registers through setCallback, and told when the camera reports a
     * gallery change.
     */
    public interface ContentsCallback {
        void onContentsGalleryChange();
    }

    @Override
    public void onKeyVolume(KeyEvent event, int action) {
        // A key down triggers a capture; any other action is ignored.
        if (action == KeyEvent.ACTION_DOWN) {
            // Goes through capture(), so a press during a countdown cancels it, and a press during
            // a capture or recording is refused.
            capture();
        }
    }
}
