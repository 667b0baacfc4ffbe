/*
 * Loads a string table from two parallel resource arrays into a static map and answers lookups. A
 * lookup returns the key itself when the key has no entry, so init must run first.
 */
package jp.valmevia.cutoutcamera.camera.utility;

import android.content.Context;

import java.util.HashMap;

import jp.valmevia.cutoutcamera.R;

public class AppDictionary {

    private static HashMap<String, String> map = new HashMap<>();

    public static void init(Context context) {
        String[] key = context.getResources().getStringArray(R.array.dictionary_key);
        String[] value = context.getResources().getStringArray(R.array.dictionary_value);
        for (int i=0; i<key.length; i++) {
            // Keys past the end of the value array map to themselves.
            if (i<value.length) {
                map.put(key[i], value[i]);
            } else {
                map.put(key[i], key[i]);
            }
        }
    }

    public static String value(String key) {
        if (map.containsKey(key)) {
            return map.get(key);
        } else {
            return key;
        }
    }

}
