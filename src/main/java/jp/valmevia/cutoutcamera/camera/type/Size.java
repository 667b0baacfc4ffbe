package jp.valmevia.cutoutcamera.camera.type;

/**
 * Width and height of a preview, picture or video in pixels.
 */
public class Size {

    public int width;

    public int height;

    public Size() {
    }

    public Size(int w, int h) {
        width = w;
        height = h;
    }

    /**
     * Copies the fields so this instance does not share the source.
     */
    public void set(Size size) {
        width = size.width;
        height = size.height;
    }

}
