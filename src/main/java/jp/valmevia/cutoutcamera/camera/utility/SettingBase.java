/*
 * Thin typed wrappers over the app's default SharedPreferences, used by subclasses such as
 * Setting. Every save opens an editor, writes one key and commits. Every load returns the stored
 * value, or the given default when the key is absent.
 */
package jp.valmevia.cutoutcamera.camera.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingBase {

    /* 以下はサブクラスからの使用のみ可能とする */
    protected static void saveInt(Context context, String name, int info) {
        // Each call looks up the default preferences afresh, so no instance or cache is held
        // between calls.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(name, info);
        // commit writes to disk synchronously and blocks the calling thread. Its boolean result is
        // not passed back to callers.
        editor.commit();
    }

    protected static int loadInt(Context context, String name, int defInfo) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // A key saved with another type makes the typed getter throw ClassCastException rather
        // than return the default.
        return pref.getInt(name, defInfo);
    }

    protected static void saveLong(Context context, String name, long info) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(name, info);
        editor.commit();
    }

    protected static long loadLong(Context context, String name, long defInfo) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getLong(name, defInfo);
    }

    protected static void saveFloat(Context context, String name, float info) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat(name, info);
        editor.commit();
    }

    protected static float loadFloat(Context context, String name, float defInfo) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getFloat(name, defInfo);
    }

    protected static void saveBool(Context context, String name, boolean info) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(name, info);
        editor.commit();
    }

    protected static boolean loadBool(Context context, String name, boolean defInfo) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(name, defInfo);
    }

    protected static void saveString(Context context, String name, String info) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(name, info);
        // Same single-key commit pattern as the other savers; Setting stores resolutions and
        // folder paths through this one.
        editor.commit();
    }

    protected static String loadString(Context context, String name, String defInfo) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(name, defInfo);
    }
}
