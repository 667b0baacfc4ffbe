/*
 * Receives a table item click with its index, title and id.
 */
package jp.valmevia.cutoutcamera.camera.callback;

public interface InterfaceTableClick {
    void onTableClick(int index, String title, int id);
}
