/*
 * Receives detected faces, either as camera Face objects or as plain rectangles, each with a flag
 * saying whether a snap is allowed.
 */
package jp.valmevia.cutoutcamera.camera.callback;

import android.graphics.Rect;
import android.hardware.Camera;

public interface FaceCallback{
    void onFaceDetection1(Camera.Face[] faces, boolean canSnap);

    void onFaceDetection2(Rect[] faces, boolean canSnap);

}
