/*
 * A TextureView base that implements CameraInterface with empty bodies: every interface method
 * here does nothing or returns null, false or 0. The working code is protected. setLocation writes
 * GPS EXIF tags into a saved picture, using geoFormat for degree, minute and second rationals.
 * Four helpers save and load picture and video resolutions through Setting under keys that include
 * the camera facing, so each camera keeps its own choice.
 */
package jp.valmevia.cutoutcamera.camera.view;

import android.content.Context;
import android.graphics.Rect;
import android.location.Location;
import android.media.ExifInterface;
import android.util.AttributeSet;
import android.view.TextureView;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jp.valmevia.cutoutcamera.camera.callback.CameraCallback;
import jp.valmevia.cutoutcamera.camera.type.FpsRange;
import jp.valmevia.cutoutcamera.camera.type.Size;
import jp.valmevia.cutoutcamera.camera.utility.CameraInterface;
import jp.valmevia.cutoutcamera.camera.utility.Setting;
import jp.valmevia.cutoutcamera.include.DEBUG;

/*
TextureViewから派生した後に分岐させる
 */

public class CameraView extends TextureView implements CameraInterface {

    /**
     * Appending the facing value gives keys such as keyPictureSize1, so picture and video sizes
     * for each camera are stored apart.
     */
    private static final String KEY_PICTURE_SIZE = "keyPictureSize";
    private static final String KEY_VIDEO_SIZE = "keyVideoSize";

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCallback(CameraCallback callback) {

    }

    /**
     * The list getters in this class return null rather than empty lists, so code calling a plain
     * CameraView has to allow for null.
     */
    @Override
    public List<Size> pictureSizeList() {
        return null;
    }

    @Override
    public void pictureSize(Size value) {

    }

    @Override
    public void attachPicture() {

    }

    @Override
    public List<Size> videoSizeList() {
        return null;
    }

    @Override
    public void videoSize(Size value) {

    }

    @Override
    public void attachVideo() {

    }

    @Override
    public FpsRange getFps() {
        return null;
    }

    @Override
    public int getFpsCurrent() {
        return 0;
    }

    @Override
    public void setFps(int value) {

    }

    @Override
    public void setFps(int min, int max, int value) {

    }

    @Override
    public List<String> effectList() {
        return null;
    }

    @Override
    public void effect(String value) {

    }

    @Override
    public List<String> isoList() {
        return null;
    }

    @Override
    public void iso(String value) {

    }

    @Override
    public List<Long> exposureTimeRange() {
        return null;
    }

    @Override
    public void exposureTime(long value) {

    }

    @Override
    public List<Float> exposureList() {
        return null;
    }

    @Override
    public void exposure(float value) {

    }

    @Override
    public void autoExposureLock(boolean value) {

    }

    @Override
    public boolean autoExposureLock() {
        return false;
    }

    @Override
    public boolean isAutoExposureLockSupported() {
        return false;
    }

    @Override
    public List<String> whiteBalanceList() {
        return null;
    }

    @Override
    public void whiteBalance(String value) {

    }

    @Override
    public void autoWhiteBalanceLock(boolean value) {

    }

    @Override
    public boolean autoWhiteBalanceLock() {
        return false;
    }

    @Override
    public boolean isAutoWhiteBalanceLockSupported() {
        return false;
    }

    @Override
    public List<String> sceneModeList() {
        return null;
    }

    @Override
    public void sceneMode(String value) {

    }

    @Override
    public List<Integer> zoomList() {
        return null;
    }

    @Override
    public void zoom(int value) {

    }

    @Override
    public List<String> focusModeList() {
        return null;
    }

    @Override
    public void focusMode(String value) {

    }

    @Override
    public List<String> flashModeList() {
        return null;
    }

    @Override
    public void flashMode(FLASH_MODE value) {

    }

    @Override
    public void torch(boolean value) {

    }

    @Override
    public int getJpegQuality() {
        return 0;
    }

    @Override
    public void setJpegQuality(int value) {

    }

    @Override
    public void switchCamera() {

    }

    @Override
    public void capture() {

    }

    @Override
    public void burstStart() {

    }

    @Override
    public void burstStop() {

    }

    @Override
    public void burstCancel() {

    }

    @Override
    public void autoFocus(boolean value) {

    }

    @Override
    public boolean autoFocusAvailable() {
        return false;
    }

    @Override
    public Rect setTouchFocus(int x, int y, int radius) {
        return null;
    }

    @Override
    public boolean touchFocusAvailable() {
        return false;
    }

    @Override
    public String videoStart() {
        return null;
    }

    @Override
    public boolean videoStop() {
        return false;
    }

    /**
     * Does nothing unless location and path are non-null and the file exists. saveAttributes
     * rewrites the file's EXIF, and an IOException is only printed.
     */
    protected void setLocation(Location location, String filePath) {
        if (null != location && null != filePath && new File(filePath).exists()) {
            try {
                ExifInterface exif = new ExifInterface(filePath);
                String geoLatitude = geoFormat(location.getLatitude());
                String geoLongitude = geoFormat(location.getLongitude());
                // Altitude is stored in millimetres over 1000 with the sign moved to the ref tag,
                // e.g. −12.3456 m gives 12346/1000 with ref 1, below sea level.
                String geoAltitude = Math.round(Math.abs(location.getAltitude()) * 1000) + "/1000";
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, geoLatitude);
                // Only the ref tags carry the sign, since geoFormat drops it: negative latitude is
                // S and negative longitude W.
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, location.getLatitude() < 0 ? "S" : "N");
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, geoLongitude);
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, location.getLongitude() < 0 ? "W" : "E");
                exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, geoAltitude);
                exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, location.getAltitude() < 0 ? "1" : "0");
                exif.saveAttributes();

                DEBUG.out(geoLatitude);
                DEBUG.out(geoLongitude);
                DEBUG.out(geoAltitude);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //度分秒をEXIFの有理数形式の文字列にする
    private String geoFormat(double value) {
        // For 35.6895: degree 35; minute 2141.37 − 2100 = 41.37, so 41; second 2482.2 − 2460 =
        // 22.2. The result is about 35/1,41/1,22200/1000, and each cast truncates.
        value = Math.abs(value);
        int degree = (int) value;
        double minute = value * 60;
        minute = minute - (degree * 60);
        int wholeMinutes = (int) minute;
        double second = minute * 60;
        second = second - (wholeMinutes * 60);
        int thousandthSeconds = (int) (second * 1000);

        return String.format("%d/1,%d/1,%d/1000", degree, wholeMinutes, thousandthSeconds);
    }

    /**
     * Stores the size under the picture prefix plus the facing value; loadPictureSize reads the
     * same key.
     */
    protected void savePictureSize(Size size, int cameraFacing) {
        String key = KEY_PICTURE_SIZE + cameraFacing;
        Setting.saveResolution(getContext(), key, size);
    }

    protected void saveVideoSize(Size size, int cameraFacing) {
        String key = KEY_VIDEO_SIZE + cameraFacing;
        Setting.saveResolution(getContext(), key, size);
    }

    /**
     * Reads back what savePictureSize stored for this facing, through Setting.loadResolution.
     */
    protected Size loadPictureSize(int cameraFacing) {
        String key = KEY_PICTURE_SIZE + cameraFacing;
        return Setting.loadResolution(getContext(), key);
    }

    /**
     * Reads back what saveVideoSize stored for this facing.
     */
    protected Size loadVideoSize(int cameraFacing) {
        String key = KEY_VIDEO_SIZE + cameraFacing;
        return Setting.loadResolution(getContext(), key);
    }

}
