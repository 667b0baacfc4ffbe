package jp.valmevia.cutoutcamera.camera.utility;

import android.graphics.Rect;

import java.util.List;

import jp.valmevia.cutoutcamera.camera.callback.CameraCallback;
import jp.valmevia.cutoutcamera.camera.type.FpsRange;
import jp.valmevia.cutoutcamera.camera.type.Size;

/**
 * CameraInterface is interface to generalize Camera2 and Camera(Camera1)
 */
public interface CameraInterface {

    /*********************************************************************
     * flash mode
     */

    enum FLASH_MODE {FLASH_AUTO, FLASH_OFF, FLASH_ON, FLASH_RED_EYE, FLASH_TORCH}

    /*********************************************************************
     * for all mode
     */

    /**
     * Set callback
     * @param callback callback object
     */
    void setCallback(CameraCallback callback);

    /**
     * Attach picture control
     */
    void attachPicture();

    /**
     * Attach video control
     */
    void attachVideo();

    /**
     * Capture picture
     */
    void capture();

    /**
     * Switch front/rear
     */
    void switchCamera();

    /*********************************************************************
     *  Zoom
     */

    /**
     * Set zoom value
     *
     * @param level zoom level
     */
    void zoom(int level);

    /**
     * Get zoom value list
     *
     * @return zoom level list
     */
    List<Integer> zoomList();


    /*********************************************************************
     *  Picture
     */
    /**
     * Get picture size list
     *
     * @return size list
     */
    List<Size> pictureSizeList();

    /**
     * Set picture size
     *
     * @param size size
     */
    void pictureSize(Size size);

    /**
     * Get JPEG quality
     * @return JPEG quality
     */
    int getJpegQuality();

    /**
     * Set JPEG quality
     * @param quality JPEG quality
     */
    void setJpegQuality(int quality);

    /*********************************************************************
     *  Video
     */

    /**
     * Start video recoding
     */
    String videoStart();

    /**
     * Stop video recoding
     */
    boolean videoStop();

    /**
     * Get video size list
     * @return size list
     */
    List<Size> videoSizeList();

    /**
     * Set video size
     * @param size size
     */
    void videoSize(Size size);

    /**
     * Get current FPS
     */
    int getFpsCurrent();

    /**
     * Get FPS min, max, current
     * @return FPS range
     */
    FpsRange getFps();

    /**
     * Set FPS
     * @param fps FPS
     */
    void setFps(int fps);

    /**
     * Sets the FPS bounds and the current FPS in one call.
     */
    void setFps(int min, int max, int current);

    /**********************************************************************
     *  Burst
     **********************************************************************/

    void burstStart();

    /**
     * Ends a burst started by burstStart.
     */
    void burstStop();

    /**
     * Aborts a burst started by burstStart.
     */
    void burstCancel();

    /**
     * Auto exposure lock is supported?
     *
     * @return true:Supported, false:NOT supported
     */
    boolean isAutoExposureLockSupported();

    /**
     * Auto white balance lock is supported?
     *
     * @return true:Supported, false:NOT supported
     */
    boolean isAutoWhiteBalanceLockSupported();

    /**
     * Set Flash mode
     *
     * @param mode flash mode
     */
    void flashMode(FLASH_MODE mode);

    /**
     * Get flash mode array
     *
     * @return Flash mode array
     */
    List<String> flashModeList();

    /**
     * Set the mode for focus control
     *
     * @param mode Focus attributes
     */
    void focusMode(String mode);

    /**
     * Get focus mode list
     *
     * @return focus string array
     */
    List<String> focusModeList();

    /**
     * Set exposure time
     * @param time exposure time
     */
    void exposureTime(long time);
    /**
     * Exposure time values selectable by exposureTime.
     */
    List<Long> exposureTimeRange();

    /**
     * Turn on or Turn off a torch.
     *
     * @param enable true: Turn on a torch, false: Turn off a torch.
     */
    void torch(boolean enable);

    /**
     * capability about Auto Focus.
     *
     * @return true: Support, false: Not support.
     */
    boolean autoFocusAvailable();

    /**
     * Enable/Disable AutoFocus.
     *
     * @param enable true: Enable Auto Focus, false: Disable Auto Focus.
     */
    void autoFocus(boolean enable);

    /**
     * Capability about touch focus.
     *
     * @return true: Support, false: Not support.
     */
    boolean touchFocusAvailable();

    /**
     * Set the parameter for touch focus.
     *
     * @param x  x position in width.
     * @param y  y position in height.
     * @param radius half the side of the focus square, in view pixels.
     * @return   Support ? setting result: null
     */
    Rect setTouchFocus(int x, int y, int radius);

    /**
     * Get parameter about ISO.
     *
     * @return null: Not support, others: String array of iso[ 'iso' and 'auto' ] .
     */
    List<String> isoList();

    /**
     * Chose parameter about ISO.
     *
     * @param iso String for iso from 'isoList'
     */
    void iso(String iso);

    /**
     * State of auto exposure lock.
     *
     * @return true: auto exposure is locked, false: not locked.
     */
    boolean autoExposureLock();

    /**
     * Set the flag about exposure lock.
     *
     * @param enable true: Set exposure lock, false: Not set exposure lock.
     */
    void autoExposureLock(boolean enable);

    /**
     * Get parameter about exposure value.
     *
     * @return null: Not support, others: list of exposure value.
     */
    List<Float> exposureList();

    /**
     * Set parameter about exposure value.
     *
     * @param ev exposure value from 'exposureList'
     */
    void exposure(float ev);

    /**
     * State of auto white balance lock.
     *
     * @return true: auto white balance is locked, false: not locked.
     */
    boolean autoWhiteBalanceLock();

    /**
     * Set the flag about auto white balance lock.
     *
     * @param enable true: Set auto white balance lock, false: Not set auto white balance lock.
     */
    void autoWhiteBalanceLock(boolean enable);

    /**
     * Get parameter about white balance value.
     *
     * @return null: Not support, others: String array of white balance value.
     */
    List<String> whiteBalanceList();

    /**
     * Set parameter about white balance value.
     *
     * @param balance String for white balance from 'whiteBalanceList'
     */
    void whiteBalance(String balance);

    /**
     * Get parameter about scene mode value.
     *
     * @return null: Not support, others: String array of scene mode value.
     */
    List<String> sceneModeList();

    /**
     * Set parameter about scene mode value.
     *
     * @param scene String for scene mode from 'sceneModeList'
     */
    void sceneMode(String scene);

    /**
     * Get parameter about effect value.
     *
     * @return null: Not support, others: String array of effect value.
     */
    List<String> effectList();

    /**
     * Set parameter about effect value.
     *
     * @param effect String for effect from 'effectList'
     */
    void effect(String effect);
}
