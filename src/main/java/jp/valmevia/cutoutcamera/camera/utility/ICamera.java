/*
 * Relays camera operations from screens to a CameraView that is handed over later, so callers can
 * hold an ICamera before the view exists. Both the callback and the view live in static fields, so
 * every ICamera instance shares one view, and only the most recently constructed instance's
 * callback is pending. The order is: construct with a callback, let the view call attachCamera,
 * wait for onICameraAttached, use the delegating methods, and call release when camera work ends.
 * Each delegating method forwards its arguments unchanged and returns the view's result.
 */
package jp.valmevia.cutoutcamera.camera.utility;

import android.graphics.Rect;

import java.util.List;

import jp.valmevia.cutoutcamera.camera.callback.CameraCallback;
import jp.valmevia.cutoutcamera.camera.type.FpsRange;
import jp.valmevia.cutoutcamera.camera.type.Size;
import jp.valmevia.cutoutcamera.camera.view.CameraView;

/**
 * CameraViewの中継地点として使う
 */
public class ICamera implements CameraInterface {

    /**
     * Pending one-shot listener. It is static, so constructing a second ICamera before attachment
     * replaces the first listener.
     */
    private static ICamera.Callback callback;
    /**
     * View shared by all instances. Every delegating method dereferences it, so attachCamera must
     * have run after a constructor, and release must not have run since.
     */
    private static CameraView camera;

    /**
     * Notified once, right after attachCamera stores the view, signalling that the delegating
     * methods can now be used.
     */
    public interface Callback {
        void onICameraAttached();
    }

    /**
     * Writes the static callback rather than an instance field, so the latest constructor call
     * wins.
     */
    public ICamera(ICamera.Callback cb) {
        callback = cb;
    }

    /**
     * CameraViewをAttachする
     * @param c CameraView
     */
    public static void attachCamera(CameraView c) {
        // The view is stored only when a listener is pending. Calling attachCamera with no ICamera
        // constructed, or again after the callback fired, leaves the previous camera value
        // untouched.
        if (callback != null) {
            camera = c;
            callback.onICameraAttached();
        }
        /* Callbackは一度きりなのでnullにしておく */
        callback = null;
    }

    /**
     * 使用しているCameraViewをdetachするのでCamera系処理の終了時に呼び出すこと
     */
    public void release() {
        // Clears the static view for every instance, since the field is shared. The callback is
        // not restored, so reuse needs a new ICamera and a new attachCamera call.
        camera = null;
    }

    /* 以下、CameraViewの操作インターフェースを実装 */


    @Override
    public void setCallback(CameraCallback cb) {
        // Every override below forwards straight to the attached view with no checks or
        // conversion, so ranges, null handling and failures are exactly those of CameraView.
        camera.setCallback(cb);
    }

    @Override
    public List<Size> pictureSizeList() {
        return camera.pictureSizeList();
    }

    @Override
    public void pictureSize(Size size) {
        camera.pictureSize(size);
    }

    @Override
    public void attachPicture() {
        camera.attachPicture();
    }

    @Override
    public List<Size> videoSizeList() {
        return camera.videoSizeList();
    }

    @Override
    public void videoSize(Size size) {
        camera.videoSize(size);
    }

    @Override
    public void attachVideo() {
        camera.attachVideo();
    }

    @Override
    public int getFpsCurrent() {
        return camera.getFpsCurrent();
    }

    @Override
    public FpsRange getFps() {
        return camera.getFps();
    }

    @Override
    public void setFps(int fps) {
        camera.setFps(fps);
    }

    /**
     * Passes the minimum, maximum and target values to the view in the order they are received,
     * with no validation of their relation.
     */
    @Override
    public void setFps(int fpsMin, int fpsMax, int fps) {
        camera.setFps(fpsMin, fpsMax, fps);
    }

    @Override
    public List<String> effectList() {
        return camera.effectList();
    }

    @Override
    public void effect(String param) {
        camera.effect(param);
    }

    @Override
    public List<String> isoList() {
        return camera.isoList();
    }


    @Override
    public void iso(String param) {
        camera.iso(param);
    }

    @Override
    public List<Long> exposureTimeRange() {
        return camera.exposureTimeRange();
    }

    @Override
    public void exposureTime(long time) {
        camera.exposureTime(time);
    }

    @Override
    public List<Float> exposureList() {
        return camera.exposureList();
    }

    @Override
    public void exposure(float param) {
        camera.exposure(param);
    }

    @Override
    public void autoExposureLock(boolean enable) {
        camera.autoExposureLock(enable);
    }

    @Override
    public boolean autoExposureLock() {
        return camera.autoExposureLock();
    }

    @Override
    public boolean isAutoExposureLockSupported() {
        return camera.isAutoExposureLockSupported();
    }

    @Override
    public List<String> whiteBalanceList() {
        return camera.whiteBalanceList();
    }

    @Override
    public void whiteBalance(String param) {
        camera.whiteBalance(param);
    }

    @Override
    public void autoWhiteBalanceLock(boolean enable) {
        camera.autoWhiteBalanceLock(enable);
    }

    @Override
    public boolean autoWhiteBalanceLock() {
        return camera.autoWhiteBalanceLock();
    }

    @Override
    public boolean isAutoWhiteBalanceLockSupported() {
        return camera.isAutoWhiteBalanceLockSupported();
    }

    @Override
    public List<String> sceneModeList() {
        return camera.sceneModeList();
    }

    @Override
    public void sceneMode(String param) {
        camera.sceneMode(param);
    }

    @Override
    public List<Integer> zoomList() {
        return camera.zoomList();
    }

    @Override
    public void zoom(int param) {
        camera.zoom(param);
    }

    @Override
    public List<String> focusModeList() {
        return camera.focusModeList();
    }

    @Override
    public void focusMode(String param) {
        camera.focusMode(param);
    }

    @Override
    public List<String> flashModeList() {
        return camera.flashModeList();
    }

    @Override
    public void flashMode(FLASH_MODE param) {
        camera.flashMode(param);
    }

    @Override
    public void torch(boolean on) {
        camera.torch(on);
    }

    @Override
    public int getJpegQuality() {
        return camera.getJpegQuality();
    }

    @Override
    public void setJpegQuality(int quality) {
        camera.setJpegQuality(quality);
    }

    @Override
    public void switchCamera() {
        camera.switchCamera();
    }

    @Override
    public void capture() {
        camera.capture();
    }

    @Override
    public void burstStart() {
        camera.burstStart();
    }

    @Override
    public void burstStop() {
        camera.burstStop();
    }

    @Override
    public void burstCancel() {
        camera.burstCancel();
    }

    @Override
    public void autoFocus(boolean adjust) {
        camera.autoFocus(adjust);
    }

    @Override
    public boolean autoFocusAvailable() {
        return camera.autoFocusAvailable();
    }

    /**
     * The returned Rect comes from the view unchanged; x, y and radius are not scaled or clamped
     * here.
     */
    @Override
    public Rect setTouchFocus(int x, int y, int radius) {
        return camera.setTouchFocus(x, y, radius);
    }

    @Override
    public boolean touchFocusAvailable() {
        return camera.touchFocusAvailable();
    }

    /**
     * Recording start and stop results pass through unchanged: the String here and the boolean
     * from videoStop are whatever CameraView returns.
     */
    @Override
    public String videoStart() {
        return camera.videoStart();
    }

    @Override
    public boolean videoStop() {
        return camera.videoStop();
    }
}
