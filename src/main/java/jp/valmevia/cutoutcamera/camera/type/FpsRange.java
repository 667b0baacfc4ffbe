/*
 * Splits camera frame-rate pairs into a sorted list of fixed rates, the pairs whose two ends are
 * equal, and a single variable span in min/max.
 */
package jp.valmevia.cutoutcamera.camera.type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FpsRange {
    public int min;
    public int max;
    public List<Integer> range;

    public FpsRange(List<int[]> fpsList) {
        List<Integer> list = new ArrayList<>();
        for (int[] arr : fpsList) {
            // Each entry needs at least two elements. Among the unequal pairs, the last one sets
            // min/max, and with none both stay 0. For example, [15000,30000], [30000,30000],
            // [24000,24000] gives range [24000, 30000] and the span 15000 to 30000.
            if (arr[0] == arr[1]) {
                list.add(arr[0]);
            } else {
                this.min = arr[0];
                this.max = arr[1];
            }
        }
        Integer[] array = list.toArray(new Integer[0]);
        Arrays.sort(array);
        range = new ArrayList<>(Arrays.asList(array));
    }
}
