/*
 * Receives an image size choice or a quality value from the configuration popups.
 */
package jp.valmevia.cutoutcamera.camera.callback;

import jp.valmevia.cutoutcamera.camera.type.Size;

public interface InterfaceImageConfig {
    void onImageSizeSelect(Size size);
    void onImageQualitySelect(int quality);
}
