/*
 * Debug helpers: out discards its arguments, and time marks a start point so that time(tag) can
 * pass the milliseconds since the previous mark to out and then restart the mark.
 */
package jp.valmevia.cutoutcamera.include;

@SuppressWarnings("All")
public final class DEBUG {
    public static void out(Object... args) {
    }

    private static String join(Object... args) {
        String str = "";
        for (Object arg : args) {
            str += " " + arg;
        }
        return str;
    }

    private static long time;

    public static void time() {
        time = System.currentTimeMillis();
    }

    public static void time(String tag) {
        final long now = System.currentTimeMillis();
        final long dt = now - time;
        out(tag, dt);
        time = now;
    }

}
