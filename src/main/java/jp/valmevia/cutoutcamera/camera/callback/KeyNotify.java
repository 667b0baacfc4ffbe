/*
 * Receives a volume key event together with an action code.
 */
package jp.valmevia.cutoutcamera.camera.callback;

import android.view.KeyEvent;

public interface KeyNotify {
    void onKeyVolume(KeyEvent event, int action);
}
