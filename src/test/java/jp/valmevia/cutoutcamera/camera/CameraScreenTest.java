/*
 * Drives the camera screen the way a user would, on the fake back and front cameras that AppStart
 * sets up. Each test clicks buttons, taps, pinches or drags seek bars, then reads the camera
 * parameters, the files in the save folder, the media rows and the gallery count. The device side
 * is played through the camera shadow: focused() reports focus, invokePreviewCallback delivers
 * frames, and the recorder's error listener is called directly. Most steps idle the main looper so
 * posted work and animations finish before the asserts, while AppStart.waitFor polls for work done
 * on the app's own threads.
 */
package jp.valmevia.cutoutcamera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaRecorder.STATE_RECORDING;
import static org.robolectric.shadows.ShadowMediaRecorder.STATE_RELEASED;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import jp.valmevia.cutoutcamera.AppStart;
import jp.valmevia.cutoutcamera.MainActivity;
import jp.valmevia.cutoutcamera.R;
import jp.valmevia.cutoutcamera.camera.utility.Setting;
import jp.valmevia.cutoutcamera.camera.view.Camera1View;
import jp.valmevia.cutoutcamera.camera.view.CameraView;
import jp.valmevia.cutoutcamera.camera.view.OrientationTextLayout;
import jp.valmevia.cutoutcamera.camera.view.RoundFrameCapture;
import jp.valmevia.cutoutcamera.preference.SettingActivity;

/** The camera screen's jobs, each run from the start, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {
    /**
     * Both fields are replaced when a test rebuilds the activity, so the helpers read the current
     * screen.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        controller = AppStart.launch();
        activity = controller.get();
        // The default save folder is fixed when Setting loads, so it holds earlier tests' files.
        clear(saveDir());
    }

    @After
    public void end() {
        clear(saveDir());
    }

    @Test
    public void shutterTakesAPictureAfterFocusAndTellsTheGallery() {
        // The shot waits for focus, so no file exists until the focus callback reports success.
        click(R.id.buttonCapture);
        assertTrue(pictures().isEmpty());
        focused();
        List<File> saved = pictures();
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).getName().matches("\\d{6}_\\d{6}\\.jpg"));
        assertTrue(mediaRows().contains(saved.get(0).getPath()));
        // The gallery fills in the background, so its count is polled.
        AppStart.waitFor(() -> galleryCount() == 1);
        // The tools come back once the shot is done.
        assertEquals(View.VISIBLE, view(R.id.layoutTool1).getVisibility());
    }

    @Test
    public void twoShotsWithinASecondAreTwoFiles() {
        // The names come from the wall clock: both shots start early in one of its seconds.
        AppStart.waitFor(() -> System.currentTimeMillis() % 1000 < 100);
        for (int shot = 0; shot < 2; shot++) {
            view(R.id.buttonCapture).performClick();
            idle();
            focused();
        }
        List<File> saved = pictures();
        assertEquals(2, saved.size());
        // The first 13 characters are the whole date and time stem, so both files share it and one
        // name adds to the other's stem.
        assertTrue(saved.get(0).getName().startsWith(saved.get(1).getName().substring(0, 13)));
        AppStart.waitFor(() -> galleryCount() == 2);
    }

    @Test
    public void selfTimerShootsAtTheEndOfItsCountdown() {
        // Seek bar progress 1 sets a one-second countdown.
        timer(1);
        assertEquals("1s", text(popupView().findViewById(R.id.textTimer)));
        click(R.id.buttonCapture);
        RoundFrameCapture frame = view(R.id.roundFrameCapture);
        assertTrue(frame.isActive());
        // During the countdown the frame is active and no focus has been asked for yet.
        assertFalse(shadowOf(device()).hasRequestedAutoFocus());
        // The countdown runs in real time, so this polls instead of idling the looper.
        AppStart.waitFor(() -> shadowOf(device()).hasRequestedAutoFocus());
        assertFalse(frame.isActive());
        focused();
        assertEquals(1, pictures().size());
    }

    @Test
    public void volumeKeyShootsAgainAfterTheScreenWasStopped() {
        // The volume key must still shoot after the screen went through stop, restart and resume.
        controller.pause().stop().restart().resume();
        key(KeyEvent.ACTION_DOWN);
        focused();
        assertEquals(1, pictures().size());
    }

    @Test
    public void longPressBurstsTenPreviewFramesIntoAFolder() {
        assertTrue(view(R.id.buttonCapture).performLongClick());
        assertEquals(View.VISIBLE, view(R.id.progressWorking).getVisibility());
        Camera.Size preview = params().getPreviewSize();
        // One buffer holds one frame of the 4:2:0 preview format at 12 bits per pixel: for
        // 1280x720 that is 1280 * 720 * 3 / 2 = 1,382,400 bytes.
        assertEquals(preview.width * preview.height * 3 / 2, buffers().get(0).length);
        // Twelve frames are delivered but only ten are kept, so the counter stops at 10 and the
        // folder holds ten files.
        for (int i = 0; i < 12; i++) {
            shadowOf(device()).invokePreviewCallback(buffers().get(buffers().size() - 1));
        }
        assertEquals("10", text(view(R.id.textNotify)));
        AppStart.waitFor(() -> view(R.id.progressWorking).getVisibility() == View.INVISIBLE);
        // The burst goes into the single subfolder of the save folder, with frames named after
        // that folder plus _01 to _10.
        File folder = saveDir().listFiles(File::isDirectory)[0];
        for (int n = 1; n <= 10; n++) {
            File frame = new File(folder, String.format("%s_%02d.jpg", folder.getName(), n));
            assertTrue(frame.getName(), frame.exists() && mediaRows().contains(frame.getPath()));
        }
        assertEquals(10, folder.list().length);
        assertEquals(View.VISIBLE, view(R.id.layoutTool2).getVisibility());
        AppStart.waitFor(() -> galleryCount() == 10);
    }

    @Test
    public void videoModeRecordsAndRegistersTheClip() throws Exception {
        // Video mode swaps the shutter frames and prefixes the size label with V.
        click(R.id.buttonSwitchCapture);
        assertEquals(View.VISIBLE, view(R.id.roundFrameRecord).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.roundFrameCapture).getVisibility());
        assertTrue(text(view(R.id.textSize)).startsWith("V "));
        click(R.id.buttonVideo);
        MediaRecorder recorder = recorder();
        assertEquals(STATE_RECORDING, shadowOf(recorder).getState());
        File clip = new File(shadowOf(recorder).getOutputPath());
        assertEquals(saveDir(), clip.getParentFile());
        assertTrue(clip.getName().endsWith(".mp4"));
        // The device's recorder writes the file; the clock shows the time and its size.
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[1536]);
        }
        // 1536 bytes shows as 1.5 kB under a time below ten seconds, and the clock refreshes on a
        // timer, so this polls.
        AppStart.waitFor(() -> text(view(R.id.textRecordingTime)).matches("00:0\\d\n1.5 kB"));

        click(R.id.buttonVideo);
        // Stopping releases the recorder and adds the clip to the media rows.
        assertEquals(STATE_RELEASED, shadowOf(recorder).getState());
        assertTrue(mediaRows().contains(clip.getPath()));
        assertEquals(View.GONE, view(R.id.textRecordingTime).getVisibility());
        AppStart.waitFor(() -> galleryCount() == 1);
        click(R.id.buttonSwitchCapture);
        assertEquals(View.VISIBLE, view(R.id.roundFrameCapture).getVisibility());
        assertTrue(text(view(R.id.textSize)).startsWith("P "));
    }

    @Test
    public void switchCameraTurnsToTheFrontAndBack() {
        click(R.id.buttonSwitchCamera);
        // Camera 1 is the front camera. It reports no flash modes and fixed focus, so the flash
        // button and the focus container are hidden.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, view(R.id.containerSwitchCamera).getVisibility());
        assertEquals(View.GONE, view(R.id.buttonFlash).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.containerAutoFocus).getVisibility());
        click(R.id.buttonCapture); // the front camera shoots without focusing
        assertEquals(1, pictures().size());
        click(R.id.buttonSwitchCamera);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, view(R.id.buttonFlash).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.containerAutoFocus).getVisibility());
    }

    @Test
    public void flashTorchAndAutofocusButtonsSetTheCamera() {
        // Each flash press steps through the modes: off, then auto, then on.
        click(R.id.buttonFlash);
        assertEquals("auto", params().getFlashMode());
        click(R.id.buttonFlash);
        assertEquals("on", params().getFlashMode());
        // The torch overrides the flash mode, and a second press restores the mode before it, here
        // on.
        click(R.id.buttonTorch);
        assertEquals("torch", params().getFlashMode());
        click(R.id.buttonTorch);
        assertEquals("on", params().getFlashMode());
        // With autofocus turned off the shutter shoots at once, without a focus request.
        click(R.id.buttonAutoFocus);
        click(R.id.buttonCapture);
        assertFalse(shadowOf(device()).hasRequestedAutoFocus());
        assertEquals(1, pictures().size());
    }

    @Test
    public void tapFocusesWithABracketAndPinchZooms() {
        // A tap at the centre of the 640x360 preview sets one focus area and draws the bracket as
        // one path. Focus success clears the bracket and takes no picture.
        tap(contents(), 320, 180);
        assertEquals(1, draw(contents()).getPathPaintHistoryCount());
        assertEquals(1, params().getFocusAreas().size());
        focused();
        assertEquals(0, draw(contents()).getPathPaintHistoryCount());
        assertTrue(pictures().isEmpty());
        pinch(200, 400, 600);
        // The pinch lands on ratio 150 of 100,150,200,300,400, which is zoom index 1.
        assertEquals("1.50x", text(view(R.id.textNotify)));
        assertEquals(1, params().getZoom());
    }

    @Test
    public void focusModeAndEffectTablesSetTheCamera() {
        click(R.id.buttonFocusMode);
        // Rows follow the order the back camera reports: focus modes auto, infinity, macro give
        // row 2 as macro, and effects none, mono, negative, sepia give row 3 as sepia.
        tapItem(popupView().findViewById(R.id.listTable), 2);
        assertEquals("macro", params().getFocusMode());
        click(R.id.buttonEffect);
        tapItem(popupView().findViewById(R.id.listTable), 3);
        assertEquals("sepia", params().getColorEffect());
    }

    @Test
    public void sizePopupAppliesSavesAndShowsThePictureSizeAndQuality() {
        click(R.id.buttonResolution);
        View popup = popupView();
        RecyclerView ratios = popup.findViewById(R.id.listRatio);
        assertEquals("16:9", text(ratios.getChildAt(0)));
        assertEquals("4:3", text(ratios.getChildAt(1)));
        // The first child of the size list is the nested 16:9 list. Of the back camera's 16:9
        // picture sizes, 3840x2160 then 1920x1080, item 1 is 1920x1080.
        tapItem((RecyclerView) ((RecyclerView) popup.findViewById(R.id.listSizeList)).getChildAt(0), 1);
        assertEquals("1920x1080", size(params().getPictureSize()));
        // The preview follows with a size of the same ratio.
        assertEquals("1920x1080", size(params().getPreviewSize()));
        assertEquals("P 1920 x 1080", text(view(R.id.textSize)));
        drag(popup.findViewById(R.id.seekQuality), 79);
        // Quality is progress plus one, so 79 gives 80.
        assertEquals(80, params().getJpegQuality());
        AppStart.launch(); // the saved size is the one the camera gets at the next start
        assertEquals("1920x1080", size(params().getPictureSize()));
    }

    @Test
    public void videoSizePopupSetsTheRecordedSize() {
        click(R.id.buttonSwitchCapture);
        click(R.id.buttonResolution);
        // The 16:9 video sizes are 3840x2160, 1920x1080 and 1280x720, so item 2 is 1280x720.
        tapItem((RecyclerView) ((RecyclerView) popupView().findViewById(R.id.listSizeList)).getChildAt(0), 2);
        assertEquals("V 1280 x 720", text(view(R.id.textSize)));
        click(R.id.buttonVideo);
        assertEquals(1280, shadowOf(recorder()).getVideoWidth());
        assertEquals(720, shadowOf(recorder()).getVideoHeight());
        click(R.id.buttonVideo);
    }

    @Test
    public void imageCorrectionReachesTheCameraParameters() {
        click(R.id.buttonImageConfig);
        View popup = popupView();
        drag(popup.findViewById(R.id.seekISO), 3);
        // Progress 3 picks the fourth ISO value of auto, 100, 200, 400.
        assertEquals("400", params().get("iso"));
        drag(popup.findViewById(R.id.seekExposure), 18);
        // Exposure runs from -12 to 12, so progress 18 gives -12 + 18 = 6.
        assertEquals(6, params().getExposureCompensation());
        popup.findViewById(R.id.buttonWhiteBalance).performClick();
        tapItem(popupView().findViewById(R.id.listTable), 3);
        // Row 3 of auto, incandescent, fluorescent, daylight is daylight, and row 4 of the scene
        // list is night.
        assertEquals("daylight", params().getWhiteBalance());
        popup.findViewById(R.id.buttonSceneMode).performClick();
        tapItem(popupView().findViewById(R.id.listTable), 4);
        assertEquals("night", params().getSceneMode());
        popup.findViewById(R.id.buttonAutoExposureLock).performClick();
        assertTrue(params().getAutoExposureLock());
        popup.findViewById(R.id.buttonAutoWhiteBalanceLock).performClick();
        assertTrue(params().getAutoWhiteBalanceLock());
    }

    @Test
    public void frameRateSetsThePreviewFpsRange() {
        click(R.id.buttonToolbox);
        SeekBar seek = popupView().findViewById(R.id.seekFrameRate);
        drag(seek, 16);
        assertEquals("24 fps", text(popupView().findViewById(R.id.textFrameRate)));
        assertEquals("24000,24000", params().get("preview-fps-range")); // a fixed rate
        drag(seek, 12);
        assertEquals("7500,30000", params().get("preview-fps-range")); // else the variable range
    }

    @Test
    public void gridChooserShowsTheChosenGrid() {
        // No grid lines are drawn until a grid is chosen.
        assertEquals(0, draw(view(R.id.cameraGridView)).getLinePaintHistoryCount());
        click(R.id.buttonGrid);
        tapItem(popupView().findViewById(R.id.listTable), 2);
        assertEquals(4, draw(view(R.id.cameraGridView)).getLinePaintHistoryCount());
    }

    @Test
    public void helpPanelsAndSettingsButtons() {
        click(R.id.buttonHelp);
        assertEquals(View.VISIBLE, view(R.id.layoutHelp).getVisibility());
        // A tap on the help panel closes it.
        click(R.id.layoutHelp);
        assertEquals(View.GONE, view(R.id.layoutHelp).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.layoutConfigOption).getVisibility());
        click(R.id.buttonConfigOption);
        assertEquals(View.VISIBLE, view(R.id.layoutConfigOption).getVisibility());
        click(R.id.buttonMenuOption);
        assertEquals(View.VISIBLE, view(R.id.layoutMenuOption).getVisibility());
        click(R.id.buttonMenuOption);
        assertEquals(View.INVISIBLE, view(R.id.layoutMenuOption).getVisibility());
        click(R.id.buttonSettings);
        // The settings button must start SettingActivity.
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- rules the jobs rest on

    @Test
    public void secondPressCancelsTheCountdown() {
        timer(1);
        click(R.id.buttonCapture);
        click(R.id.buttonCapture);
        // A second press during the countdown cancels it: the frame stops and the tools return.
        assertFalse(((RoundFrameCapture) view(R.id.roundFrameCapture)).isActive());
        assertEquals(View.VISIBLE, view(R.id.layoutTool1).getVisibility());
        // sleep passes real time, since the countdown timer ignores the looper clock.
        sleep(1300); // past the countdown: no shot comes
        idle();
        assertFalse(shadowOf(device()).hasRequestedAutoFocus());
    }

    @Test
    public void onlyAKeyPressWithNothingRunningStartsAShot() {
        // A key release alone never starts a shot.
        key(KeyEvent.ACTION_UP);
        assertFalse(shadowOf(device()).hasRequestedAutoFocus());
        key(KeyEvent.ACTION_DOWN); // waits for focus: no burst meanwhile
        assertTrue(view(R.id.buttonCapture).performLongClick());
        // No buffers were added, so the long press started no burst.
        assertTrue(buffers().isEmpty());
        assertEquals(View.INVISIBLE, view(R.id.progressWorking).getVisibility());
        focused();
        click(R.id.buttonSwitchCapture);
        click(R.id.buttonVideo);
        key(KeyEvent.ACTION_DOWN); // no picture while recording
        assertFalse(shadowOf(device()).hasRequestedAutoFocus());
        click(R.id.buttonVideo);
        // The one picture comes from the first key press once focus came.
        assertEquals(1, pictures().size());
    }

    @Test
    public void eachPinchGoesOnFromTheLastUpToTheLastRatioButNotDuringACapture() {
        pinch(200, 400, 600);
        pinch(200, 400, 600); // 1.5 x 1.5 = 2.25: the next ratio up is 3
        assertEquals("3.00x", text(view(R.id.textNotify)));
        pinch(200, 400, 620); // 3 x 1.55 is past the last ratio
        assertEquals("4.00x", text(view(R.id.textNotify)));
        assertEquals(4, params().getZoom());
        click(R.id.buttonCapture);
        pinch(620, 400, 200);
        assertEquals(4, params().getZoom());
    }

    @Test
    public void aTouchFirstClosesAnOpenPanelAndFlashWaitsWhileFocusing() {
        click(R.id.buttonConfigOption);
        // The first tap only closes the open panel and asks for no focus, so the second tap is
        // needed to focus.
        tap(contents(), 320, 180);
        idle(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, view(R.id.layoutConfigOption).getVisibility());
        assertFalse(shadowOf(device()).hasRequestedAutoFocus());
        tap(contents(), 320, 180);
        assertTrue(shadowOf(device()).hasRequestedAutoFocus());
        click(R.id.buttonFlash);
        // The flash press during focusing leaves the mode at off.
        assertEquals("off", params().getFlashMode());
    }

    @Test
    public void aRecorderErrorEndsTheClipAndANewOneCanStart() {
        click(R.id.buttonSwitchCapture);
        click(R.id.buttonVideo);
        MediaRecorder recorder = recorder();
        // The error is reported as the device would report it, and the clip ends with its recorder
        // released.
        shadowOf(recorder).getErrorListener().onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        assertEquals(STATE_RELEASED, shadowOf(recorder).getState());
        // After the error, one press leaves the clock hidden, and the next starts a new recorder.
        click(R.id.buttonVideo);
        assertEquals(View.GONE, view(R.id.textRecordingTime).getVisibility());
        click(R.id.buttonVideo);
        assertEquals(STATE_RECORDING, shadowOf(recorder()).getState());
        click(R.id.buttonVideo);
    }

    @Test
    public void aCameraWithoutZoomRatiosStillShootsAndIgnoresAPinch() {
        // The activity is torn down first so the camera can be opened here. The stored parameters
        // without zoom-ratios reach the next open.
        controller.pause().stop().destroy();
        Camera back = Camera.open(0);
        back.getParameters().remove("zoom-ratios");
        back.release();
        controller = AppStart.show();
        activity = controller.get();
        // The pinch must change nothing and leave shooting intact.
        pinch(200, 400, 600);
        click(R.id.buttonCapture);
        focused();
        assertEquals(1, pictures().size());
    }

    @Test
    public void aVideoThatCannotStartLeavesThePreviewRunning() {
        ShadowEnvironment.setExternalStorageRemovable(saveDir(), true); // a card the app cannot write
        click(R.id.buttonSwitchCapture);
        click(R.id.buttonVideo);
        assertEquals(View.GONE, view(R.id.textRecordingTime).getVisibility());
        // The preview keeps running and the tools stay visible.
        assertTrue(shadowOf(device()).isPreviewing());
        assertEquals(View.VISIBLE, view(R.id.layoutTool1).getVisibility());
    }

    @Test
    public void aPlaceSouthAndWestIsSavedWithItsHemispheres() throws Exception {
        File picture = new File(saveDir(), "place.jpg");
        // A small real JPEG gives ExifInterface a file to write tags into.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Location place = new Location("gps");
        place.setLatitude(-22.9519);
        place.setLongitude(-43.2105);
        // The instance initializer of an anonymous subclass runs setLocation on a view built with
        // no attributes.
        new CameraView(activity, null) {{ setLocation(place, picture.getPath()); }};
        float[] latLong = new float[2];
        assertTrue(new ExifInterface(picture.getPath()).getLatLong(latLong));
        // Negative values read back negative, so the GPS reference tags were written as south and
        // west.
        assertEquals(-22.9519, latLong[0], 1e-4);
        assertEquals(-43.2105, latLong[1], 1e-4);
    }

    @Test
    public void orientationTextTurnsOnlyFromItsLastAngle() {
        OrientationTextLayout layout = new OrientationTextLayout(activity, null);
        TextView text = new TextView(activity);
        layout.addView(text);
        layout.onDetectOrientationConfiguration(90);
        // The 300 ms lets the turn to 90 degrees finish.
        idle(Duration.ofMillis(300));
        assertEquals(90f, text.getRotation(), 0f);
        layout.onDetectOrientationConfiguration(180); // the layout turns from 90: the text adds none
        assertEquals(0f, text.getRotation(), 0f);
        idle(Duration.ofMillis(300));
        assertEquals(180f, text.getRotation(), 0f);
    }

    // ---- helpers

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private Contents contents() {
        // Contents is found inside the pager, so it is the one on the first page.
        return AppStart.find(view(R.id.pagerContents), Contents.class);
    }

    /** Clicks, then lets posted work and slide animations (250 ms) finish. */
    private void click(int id) {
        view(id).performClick();
        // 300 ms leaves a margin over the 250 ms slide.
        idle(Duration.ofMillis(300));
    }

    private void key(int action) {
        // The volume up key acts as the shutter.
        activity.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_VOLUME_UP));
        idle();
    }

    private void timer(int seconds) {
        click(R.id.buttonTimerConfig);
        // The seek bar's progress is the countdown in seconds.
        drag(popupView().findViewById(R.id.seekTimer), seconds);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String size(Camera.Size size) {
        return size.width + "x" + size.height;
    }

    private static void sleep(long ms) {
        long until = System.nanoTime() + ms * 1000000L;
        // This loops because parkNanos can return early. It uses real time, not the looper's
        // clock.
        for (long left = until - System.nanoTime(); left > 0; left = until - System.nanoTime()) {
            LockSupport.parkNanos(left);
        }
    }

    /** The camera the screen has open. */
    private Camera device() {
        // The private camera field is read on each call, so after a reopen this returns the camera
        // now open.
        return ReflectionHelpers.getField(AppStart.find(contents(), Camera1View.class), "camera");
    }

    private Camera.Parameters params() {
        return device().getParameters();
    }

    /** The device reports the focus it was asked for. */
    private void focused() {
        // Reports success to the pending autofocus callback, then runs what the app posts in
        // answer, such as taking the picture.
        shadowOf(device()).invokeAutoFocusCallback(true, device());
        idle();
    }

    private List<byte[]> buffers() {
        return shadowOf(device()).getAddedCallbackBuffers();
    }

    private MediaRecorder recorder() {
        // The recorder is reached through the view's videoServer field and read anew each call, so
        // a new recorder after an error is seen.
        Object server = ReflectionHelpers.getField(AppStart.find(contents(), Camera1View.class), "videoServer");
        return ReflectionHelpers.getField(server, "mediaRecorder");
    }

    private File saveDir() {
        // The save folder is read from Setting, the same place the app saves to.
        return new File(Setting.loadSaveLocation(activity));
    }

    private static void clear(File dir) {
        File[] files = dir.listFiles();
        // The walk is depth first, so each folder is empty before its own delete. A missing folder
        // lists as null and is skipped, and dir itself is kept.
        for (int i = 0; files != null && i < files.length; i++) {
            clear(files[i]);
            files[i].delete();
        }
    }

    private List<File> pictures() {
        File[] files = saveDir().listFiles((dir, name) -> name.endsWith(".jpg"));
        // A missing save folder gives an empty list, not null.
        return files == null ? new ArrayList<>() : Arrays.asList(files);
    }

    private List<String> mediaRows() {
        List<String> rows = new ArrayList<>();
        // The files URI reaches the single table LegacyMediaStore uses for images and video alike,
        // and returns each row's stored path.
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            while (cursor.moveToNext()) rows.add(cursor.getString(0));
        }
        return rows;
    }

    private int galleryCount() {
        return ((RecyclerView) view(R.id.listPicture)).getAdapter().getItemCount();
    }

    /** The content of the popup shown last, laid out as its window would be. */
    private static View popupView() {
        View view = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // UNSPECIFIED lets the popup content take its preferred size, since it is not laid out
        // inside a window.
        int any = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(any, any);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return view;
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time equals the event time, as for a fresh single-pointer event.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    private static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y));
        idle();
    }

    private static void tapItem(RecyclerView list, int position) {
        View item = list.getLayoutManager().findViewByPosition(position);
        // The tap lands on the item's centre, in the list's own coordinates.
        tap(list, (item.getLeft() + item.getRight()) / 2f, (item.getTop() + item.getBottom()) / 2f);
    }

    /** A finger drags the bar's thumb to the given progress. */
    private static void drag(SeekBar bar, int progress) {
        float y = bar.getHeight() / 2f;
        // The press starts on the thumb's current place, so the bar takes it as a drag of the
        // thumb to the target.
        bar.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, thumb(bar, bar.getProgress()), y));
        bar.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, thumb(bar, progress), y));
        bar.dispatchTouchEvent(event(MotionEvent.ACTION_UP, thumb(bar, progress), y));
        idle();
        // The target must map back to exactly this progress.
        assertEquals(progress, bar.getProgress());
    }

    private static float thumb(SeekBar bar, int progress) {
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        // Progress maps linearly across the track inside the padding. On a 200 px track with max
        // 24, progress 6 sits 200 * 6 / 24 = 50 px past the left padding.
        return bar.getPaddingLeft() + width * progress / (float) bar.getMax();
    }

    /** Two fingers on the preview, about (320, 180), moving through the given distances apart. */
    private void pinch(int... spans) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        long down = SystemClock.uptimeMillis();
        // The events are the first finger down, the second finger down, one move per later span,
        // then the second finger up. So spans 200, 400, 600 make five events.
        int[] actions = new int[spans.length + 2];
        // The pointer index 1 is shifted into the action so the event names the second finger.
        actions[1] = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        for (int i = 2; i <= spans.length; i++) actions[i] = MotionEvent.ACTION_MOVE;
        actions[spans.length + 1] = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        for (int i = 0; i < actions.length; i++) {
            // The span index is clamped to the range of spans. Events 0 and 1 use spans[0], event
            // i uses spans[i - 1], and the last event repeats the last span.
            int span = spans[Math.max(0, Math.min(i - 1, spans.length - 1))];
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            // The fingers sit symmetrically about x 320 at y 180, so the span is the distance
            // apart.
            at[0].x = 320 - span / 2f;
            at[1].x = 320 + span / 2f;
            at[0].y = at[1].y = 180;
            // Only the first event carries a single pointer, and events are 10 ms apart.
            contents().dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, actions[i], i == 0 ? 1 : 2,
                    ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The remaining finger lifts at its last place, ending the gesture.
        contents().dispatchTouchEvent(event(MotionEvent.ACTION_UP, 320 - spans[spans.length - 1] / 2f, 180));
        idle();
    }

    /** Draws the view on a canvas that records what is drawn (graphics mode LEGACY). */
    private static ShadowLegacyCanvas draw(View view) {
        // The canvas matches the view's laid-out size.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return Shadow.extract(canvas);
    }
}
