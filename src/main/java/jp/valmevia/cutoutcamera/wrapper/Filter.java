/*
 * Wraps a native filter object held through a long handle. The constructor creates it, and the
 * pixel filters and abort pass that handle to native code. Dispose frees it and zeroes the handle,
 * and finalize calls dispose.
 */
package jp.valmevia.cutoutcamera.wrapper;

public class Filter {
    // Pointer to the native filter instance
    private long handle = 0;

    static {
        // Runs once when the class loads, before any native method here can be called.
        System.loadLibrary("native-lib");
    }

    public Filter() {
        handle = newInstance();
    }

    public void dispose() {
        // A zero handle is skipped, so repeated dispose calls, or finalize after dispose, delete
        // the instance only once.
        if (handle != 0) {
            deleteInstance(handle);
        }
        handle = 0;
    }

    @Override
    protected void finalize() throws Throwable {
        dispose();
        super.finalize();
    }

    public void abort() {
        abort(handle);
    }

    public void cartoon(int[] data, int w, int h, int level, boolean portrait) {
        cartoon(handle, data, w, h, level, portrait);
    }

    public void oilPaint(int[] data, int w, int h, int level, int size) {
        oilPaint(handle, data, w, h, level, size);
    }

    private final native void abort(long handle);
    private final native void cartoon(long handle, int[] data, int w, int h, int level, boolean portrait);
    private final native void deleteInstance(long handle);
    private static final native long newInstance();
    private final native void oilPaint(long handle, int[] data, int w, int h, int level, int size);
}
