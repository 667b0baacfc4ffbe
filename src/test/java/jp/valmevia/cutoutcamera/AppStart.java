package jp.valmevia.cutoutcamera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.FileOutputStream;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import jp.valmevia.cutoutcamera.camera.view.Camera1View;

/**
 * The start: runs the app with Robolectric as its Android host and saves the window to
 * target/screen.png. Run by the README's start command, not by the plain test run. launch() is the
 * host's part, which the tests reuse.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /** What a phone's back camera reports. */
    static final String BACK = "picture-size-values=4000x3000,3840x2160,1920x1080,1280x960,640x480;"
            + "picture-size=4000x3000;picture-format=jpeg;jpeg-quality=95;"
            + "preview-size-values=1920x1080,1280x720,960x720,640x480;preview-size=1280x720;"
            + "video-size-values=3840x2160,1920x1080,1280x720,640x480;video-size=1920x1080;"
            + "preferred-preview-size-for-video=1920x1080;"
            + "preview-format-values=yuv420sp,yv12;preview-format=yuv420sp;"
            + "preview-fps-range-values=(15000,15000),(24000,24000),(30000,30000),(7500,30000);"
            + "preview-fps-range=7500,30000;preview-frame-rate-values=15,24,30;preview-frame-rate=30;"
            + "zoom-supported=true;smooth-zoom-supported=false;max-zoom=4;zoom=0;zoom-ratios=100,150,200,300,400;"
            + "whitebalance-values=auto,incandescent,fluorescent,daylight,cloudy-daylight;whitebalance=auto;"
            + "auto-whitebalance-lock-supported=true;auto-whitebalance-lock=false;"
            + "effect-values=none,mono,negative,sepia,aqua;effect=none;"
            + "scene-mode-values=auto,action,portrait,landscape,night,hdr;scene-mode=auto;"
            + "focus-mode-values=auto,infinity,macro,continuous-video,continuous-picture;focus-mode=auto;"
            + "max-num-focus-areas=1;max-num-metering-areas=1;"
            + "flash-mode-values=off,auto,on,red-eye,torch;flash-mode=off;"
            + "exposure-compensation=0;max-exposure-compensation=12;min-exposure-compensation=-12;"
            + "exposure-compensation-step=0.166667;auto-exposure-lock-supported=true;auto-exposure-lock=false;"
            + "iso-values=auto,100,200,400,800,1600;iso=auto;"
            + "video-stabilization-supported=true;video-stabilization=false";
    /** What a phone's front camera reports: no flash, fixed focus. */
    static final String FRONT = "picture-size-values=2592x1944,1920x1080,1280x960,640x480;"
            + "picture-size=2592x1944;picture-format=jpeg;jpeg-quality=95;"
            + "preview-size-values=1280x720,960x720,640x480;preview-size=1280x720;"
            + "video-size-values=1920x1080,1280x720,640x480;video-size=1280x720;"
            + "preview-format-values=yuv420sp,yv12;preview-format=yuv420sp;"
            + "preview-fps-range-values=(15000,15000),(30000,30000),(7500,30000);"
            + "preview-fps-range=7500,30000;preview-frame-rate-values=15,30;preview-frame-rate=30;"
            + "zoom-supported=true;smooth-zoom-supported=false;max-zoom=2;zoom=0;zoom-ratios=100,150,200;"
            + "whitebalance-values=auto,incandescent,fluorescent,daylight;whitebalance=auto;"
            + "effect-values=none,mono,sepia;effect=none;"
            + "scene-mode-values=auto,portrait,night;scene-mode=auto;"
            + "focus-mode-values=fixed;focus-mode=fixed;max-num-focus-areas=0;"
            + "exposure-compensation=0;max-exposure-compensation=6;min-exposure-compensation=-6;"
            + "exposure-compensation-step=0.333333";

    /**
     * The host's part: grants the four permissions, gives the camera device a back camera 0 and a
     * front camera 1, serves the media database as the app's devices keep it, builds MainActivity
     * in landscape, makes the camera surface available and idles the main looper.
     */
    public static ActivityController<MainActivity> launch() {
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, BACK);
        camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270, FRONT);
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        return show();
    }

    /** Builds MainActivity, makes the camera surface available and idles the main looper. */
    public static ActivityController<MainActivity> show() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View root = controller.get().getWindow().getDecorView();
        find(root, Camera1View.class).onSurfaceTextureAvailable(new SurfaceTexture(0), root.getWidth(), root.getHeight());
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void camera(int id, int facing, int orientation, String parameters) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        // The first open stores the parameters that every later open of this camera gets.
        Camera camera = Camera.open(id);
        camera.getParameters().unflatten(parameters);
        camera.release();
    }

    /** The first view of the given class in the tree, depth first. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits, bounded, for the app's threads and timers, running the main looper meanwhile. */
    public static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10000000);
        }
    }

    @Test
    public void start() throws Exception {
        View root = launch().get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
