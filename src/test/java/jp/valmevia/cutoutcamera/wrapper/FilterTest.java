/*
 * Checks Filter's cartoon effect, which rewrites an array of opaque ARGB pixels in place. Each
 * test builds the same seeded, photo-like picture, runs a fresh Filter on a copy and disposes it,
 * then measures the mean per-channel difference from the source. The tests check that the picture
 * changes and stays opaque, that portrait and non-portrait modes differ, that level 200 changes
 * more than level 0, that a disposed filter leaves the data untouched, and that abort from another
 * thread ends a large run early.
 */
package jp.valmevia.cutoutcamera.wrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {

    /** A photo-like picture: a sky gradient, a lit disc, a rectangle on grass, and noise. */
    private static int[] picture(int w, int h) {
        // A fixed seed gives the same noise, and so the same picture, on every run.
        Random random = new Random(1);
        int[] data = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The sky runs from r, g, b = 90, 140, 230 at the top towards 190, 220, 190 at the
                // bottom; each later region below overwrites the earlier ones.
                double r = 90 + 100.0 * y / h, g = 140 + 80.0 * y / h, b = 230 - 40.0 * y / h;
                // d is the distance from (0.7w, 0.4h) in units of 0.2h; at 160×120 that is the
                // centre (112, 48) with radius 24.
                double dx = x - 0.7 * w, dy = y - 0.4 * h, d = Math.sqrt(dx * dx + dy * dy) / (0.2 * h);
                if (d < 1) {
                    r = 240 - 60 * d; g = 190 - 50 * d; b = 160 - 40 * d;
                }
                if (x > 0.1 * w && x < 0.4 * w && y > 0.3 * h && y < 0.7 * h) {
                    r = 190; g = 110; b = 70;
                }
                if (y > 0.7 * h) {
                    // Grass covers the rows below 0.7h, that is y > 84 at height 120, and the sine
                    // adds stripes that change from column to column.
                    r = 70; g = 130 + 20 * Math.sin(x * 0.7); b = 50;
                }
                data[y * w + x] = 0xff000000 | channel(r, random) << 16 | channel(g, random) << 8 | channel(b, random);
            }
        }
        return data;
    }

    private static int channel(double v, Random random) {
        // Gaussian noise with a standard deviation of 6 is added, then rounded and clamped to
        // 0..255; 250 plus noise of 9 gives 259, which is clamped to 255.
        return (int) Math.max(0, Math.min(255, Math.round(v + random.nextGaussian() * 6)));
    }

    /** Mean absolute difference per channel between two pictures. */
    private static double difference(int[] a, int[] b) {
        long sum = 0;
        for (int i = 0; i < a.length; i++) {
            // Shifts 0, 8 and 16 cover blue, green and red; alpha is left out.
            for (int shift = 0; shift < 24; shift += 8) {
                sum += Math.abs((a[i] >> shift & 0xff) - (b[i] >> shift & 0xff));
            }
        }
        return sum / (3.0 * a.length);
    }

    private static int[] cartoon(int[] source, int w, int h, int level, boolean portrait) {
        // Works on a copy, so the source stays unchanged for the comparison.
        int[] data = source.clone();
        Filter filter = new Filter();
        filter.cartoon(data, w, h, level, portrait);
        filter.dispose();
        return data;
    }

    @Test
    public void cartoonChangesPictureAndKeepsItOpaque() {
        int[] source = picture(160, 120);
        int[] data = cartoon(source, 160, 120, 100, true);
        assertTrue(difference(source, data) > 2);
        for (int pixel : data) {
            assertEquals(0xff, pixel >>> 24);
        }
    }

    @Test
    public void modesDiffer() {
        int[] source = picture(160, 120);
        assertTrue(difference(cartoon(source, 160, 120, 100, true), cartoon(source, 160, 120, 100, false)) > 1);
    }

    @Test
    public void higherLevelChangesMore() {
        int[] source = picture(160, 120);
        for (boolean portrait : new boolean[] {true, false}) {
            double low = difference(source, cartoon(source, 160, 120, 0, portrait));
            double high = difference(source, cartoon(source, 160, 120, 200, portrait));
            assertTrue(low > 0);
            assertTrue(high > low * 1.2);
        }
    }

    @Test
    public void disposedFilterDoesNothing() {
        int[] source = picture(64, 48);
        int[] data = source.clone();
        Filter filter = new Filter();
        filter.dispose();
        filter.cartoon(data, 64, 48, 100, true);
        filter.oilPaint(data, 64, 48, 20, 3);
        filter.abort();
        assertArrayEquals(source, data);
    }

    @Test
    public void abortEndsLargeCartoonEarly() throws Exception {
        // 12 million pixels, tiled from a smaller picture.
        int w = 4000, h = 3000;
        int[] tile = picture(400, 300);
        int[] source = new int[w * h];
        for (int i = 0; i < source.length; i++) {
            // Row i / w % 300 and column i % w % 400 of the tile; for i = 4000·301 + 405 that is
            // tile row 1, column 5.
            source[i] = tile[(i / w % 300) * 400 + i % w % 400];
        }
        // A full run, timed on this machine; the aborted run, aborted a tenth of that time after
        // its start, must end well before half of it.
        long start = System.nanoTime();
        cartoon(source, w, h, 200, false);
        long full = System.nanoTime() - start;

        int[] data = source.clone();
        Filter filter = new Filter();
        AtomicLong end = new AtomicLong();
        Thread worker = new Thread(() -> {
            filter.cartoon(data, w, h, 200, false);
            end.set(System.nanoTime());
        });
        start = System.nanoTime();
        worker.start();
        // full is in nanoseconds, so full / 10,000,000 is a tenth of it in milliseconds; a 2 s run
        // sleeps 200 ms.
        Thread.sleep(Math.max(1, full / 10_000_000));
        filter.abort();
        // Waits at most ten times the full run, in milliseconds, plus 10 s, so a run that ignores
        // abort fails on isAlive instead of hanging.
        worker.join(10 * full / 1_000_000 + 10_000);
        assertFalse(worker.isAlive());
        filter.dispose();
        assertTrue("aborted run " + (end.get() - start) + " ns, full run " + full + " ns",
                end.get() - start < full / 2);
    }
}
