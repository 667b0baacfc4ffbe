/*
 * Mutable holder for a frame-rate target: min and max bound the requested range, value is the
 * chosen rate, and the copy constructor copies all three.
 */
package jp.valmevia.cutoutcamera.camera.type;

public class Fps {

    public int min;

    public int max;

    public int value;

    public Fps(Fps fps) {
        set(fps.min, fps.max, fps.value);
    }

    public Fps(int min, int max, int value) {
        set(min, max, value);
    }

    public void set(int min, int max, int value) {
        this.min = min;
        this.max = max;
        this.value = value;
    }

}
