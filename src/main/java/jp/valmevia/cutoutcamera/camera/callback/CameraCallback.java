/*
 * Declares the events a camera component reports to its listener: switching, focus, capture,
 * gallery change, old and new video or picture size, and burst count, stop and completion.
 */
package jp.valmevia.cutoutcamera.camera.callback;

import jp.valmevia.cutoutcamera.camera.type.Size;

public interface CameraCallback {
    void onCameraSwitched();
    void onCameraFocused();
    void onCameraCaptured();
    void onCameraGalleryChange();
    void onCameraVideoSizeChanged(Size was, Size changed);
    void onCameraPictureSizeChanged(Size was, Size changed);
    void onCameraBurstCount(int burst);
    void onCameraBurstStop();
    void onCameraBurstComplete();
}
