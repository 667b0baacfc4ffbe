/*
 * Tells a listener the new cartoon level whenever it changes.
 */
package jp.valmevia.cutoutcamera.callback;

public interface CartoonStateCallback {
    void onCartoonStateLevelChange(int level);
}
