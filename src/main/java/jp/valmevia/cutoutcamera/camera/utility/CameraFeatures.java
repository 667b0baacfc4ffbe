/*
 * Reads a camera's capabilities from Camera2 characteristics into public fields, and converts
 * Camera2 effect, white balance, scene and focus constants to and from the string names used
 * elsewhere. Call init with the CameraCharacteristics of the chosen camera before reading any
 * field; until then the object fields are null and the primitives are false or zero. The
 * conversion methods are static and do not depend on that state. Each int-to-string method returns
 * null for an unlisted constant, or an empty string for focus, and each string-to-int method falls
 * back to a default for an unlisted name.
 */
package jp.valmevia.cutoutcamera.camera.utility;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Range;

import jp.valmevia.cutoutcamera.include.DEBUG;

/**
 * Camera2 API information.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class CameraFeatures {

    public Float maxZoom;
    public int[] faceMode;
    public Integer faceCount;
    /**
     * Minimum focus distance in diopters; Camera2 reports 0 for a fixed-focus lens.
     */
    public Float lensDistance;
    public int[] effect;
    /**
     * Sensor sensitivity range; isSupportISO tests only whether this is null.
     */
    public Range<Integer> isoRange;
    /**
     * Exposure compensation limits counted in steps, not EV; multiply by exposureStep to get EV.
     */
    public Range<Integer> exposureRange;
    /**
     * EV size of one compensation step; with a step of 1/3 and a range of -6..6, the span is -2 to
     * +2 EV.
     */
    public float exposureStep;
    /**
     * Exposure time limits in nanoseconds.
     */
    public Range<Long> exposureTime;
    public boolean enableTouchFocus;

    public void init(CameraCharacteristics cc) {
        // The level is unboxed to int and only logged, never stored; any value outside the three
        // cases logs nothing.
        int level = cc.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        switch (level) {
            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                DEBUG.out("Hardware level: LIMITED");
                break;
            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                DEBUG.out("Hardware level: FULL");
                break;
            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                DEBUG.out("Hardware level: LEGACY");
                break;
        }

        // CameraCharacteristics.get returns null for a key the camera lacks, so these boxed values
        // and arrays may stay null after init.
        maxZoom = cc.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        faceMode = cc.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
        faceCount = cc.get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT);
        lensDistance = cc.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        // Effect constants the camera supports; effectString gives the name of each one.
        effect = cc.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);
        isoRange = cc.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        exposureRange = cc.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        // The step arrives as a Rational and is flattened to float, so 1/3 becomes about 0.333. It
        // is unboxed at once, so this key must be present.
        exposureStep = cc.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
        exposureTime = cc.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        // The characteristic is the number of autofocus regions the camera accepts; 0 means no
        // region can be set, so touch focus stays false.
        enableTouchFocus = cc.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0;
    }

    /**
     * Is support ISO
     *
     * @return true:support, false:unsupport
     */
    public boolean isSupportISO() {
        // False when the camera reports no sensitivity range, and also when init has not run yet.
        return isoRange!=null;
    }

    /**
     * Effect mode integer to String
     *
     * @param e Effect integer
     * @return Effect string
     */
    public static String effectString(int e) {
        String v = null;
        // Maps each Camera2 effect constant to its lower-case name, and effectInt reverses it, so
        // effectString(effectInt("sepia")) gives "sepia".
        switch (e) {
            case CameraMetadata.CONTROL_EFFECT_MODE_OFF:
                v = "none";
                break;
            case CameraMetadata.CONTROL_EFFECT_MODE_MONO:
                v = "mono";
                break;
            case CameraMetadata.CONTROL_EFFECT_MODE_NEGATIVE:
                v = "negative";
                break;
            case CameraMetadata.CONTROL_EFFECT_MODE_SOLARIZE:
                v = "solarize";
                break;
            case CameraMetadata.CONTROL_EFFECT_MODE_SEPIA:
                v = "sepia";
                break;
            case CameraMetadata.CONTROL_EFFECT_MODE_POSTERIZE:
                v = "posterize";
                break;
            case CameraMetadata.CONTROL_EFFECT_MODE_WHITEBOARD:
                v = "whiteboard";
                break;
            case CameraMetadata.CONTROL_EFFECT_MODE_BLACKBOARD:
                v = "blackboard";
                break;
            case CameraMetadata.CONTROL_EFFECT_MODE_AQUA:
                v = "aqua";
                break;
            // An unlisted constant returns null rather than a name.
            default:
                v = null;
        }
        return v;
    }

    /**
     * Effect mode string to integer
     *
     * @param e Effect string
     * @return Effect integer
     */
    public static int effectInt(String e) {
        // Starts at OFF, so an unknown name such as "vivid" yields OFF. e must not be null,
        // because switching on a null String throws NullPointerException.
        int v = CameraMetadata.CONTROL_EFFECT_MODE_OFF;
        switch (e) {
            case "none":
                v = CameraMetadata.CONTROL_EFFECT_MODE_OFF;
                break;
            case "mono":
                v = CameraMetadata.CONTROL_EFFECT_MODE_MONO;
                break;
            case "negative":
                v = CameraMetadata.CONTROL_EFFECT_MODE_NEGATIVE;
                break;
            case "solarize":
                v = CameraMetadata.CONTROL_EFFECT_MODE_SOLARIZE;
                break;
            case "sepia":
                v = CameraMetadata.CONTROL_EFFECT_MODE_SEPIA;
                break;
            case "posterize":
                v = CameraMetadata.CONTROL_EFFECT_MODE_POSTERIZE;
                break;
            case "whiteboard":
                v = CameraMetadata.CONTROL_EFFECT_MODE_WHITEBOARD;
                break;
            case "blackboard":
                v = CameraMetadata.CONTROL_EFFECT_MODE_BLACKBOARD;
                break;
            case "aqua":
                v = CameraMetadata.CONTROL_EFFECT_MODE_AQUA;
                break;
        }
        return v;
    }

    /**
     * White balance integer to String
     *
     * @param w White balance integer
     * @return White balance string
     */
    public static String whiteBalanceString(int w) {
        // There is no default branch, so v stays null for an unlisted constant such as
        // CONTROL_AWB_MODE_OFF.
        String v = null;
        switch (w) {
            case CameraMetadata.CONTROL_AWB_MODE_AUTO:
                v = "auto";
                break;
            case CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT:
                v = "incandescent";
                break;
            case CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT:
                v = "fluorescent";
                break;
            case CameraMetadata.CONTROL_AWB_MODE_WARM_FLUORESCENT:
                v = "warm-fluorescent";
                break;
            case CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT:
                v = "daylight";
                break;
            case CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT:
                v = "cloudy-daylight";
                break;
            case CameraMetadata.CONTROL_AWB_MODE_TWILIGHT:
                v = "twilight";
                break;
            case CameraMetadata.CONTROL_AWB_MODE_SHADE:
                v = "shade";
                break;
        }
        return v;
    }

    /**
     * White balance mode string to integer
     *
     * @param w White balance string
     * @return White balance integer
     */
    public static int whiteBalanceInt(String w) {
        // An unknown name such as "sunny" leaves v at AUTO; null input throws NullPointerException
        // from the string switch.
        int v = CameraMetadata.CONTROL_AWB_MODE_AUTO;
        switch (w) {
            case "auto":
                v = CameraMetadata.CONTROL_AWB_MODE_AUTO;
                break;
            case "incandescent":
                v = CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT;
                break;
            case "fluorescent":
                v = CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT;
                break;
            case "warm-fluorescent":
                v = CameraMetadata.CONTROL_AWB_MODE_WARM_FLUORESCENT;
                break;
            case "daylight":
                v = CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT;
                break;
            case "cloudy-daylight":
                v = CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT;
                break;
            case "twilight":
                v = CameraMetadata.CONTROL_AWB_MODE_TWILIGHT;
                break;
            case "shade":
                v = CameraMetadata.CONTROL_AWB_MODE_SHADE;
                break;
        }
        return v;
    }

    /**
     * Converts a Camera2 scene-mode constant to its name. DISABLED, meaning no scene mode, is
     * reported as "auto", and unlisted constants such as FACE_PRIORITY return null.
     */
    public static String sceneModeString(int s) {
        String v = null;
        switch (s) {
            case CameraMetadata.CONTROL_SCENE_MODE_DISABLED:
                v = "auto";
                break;
            case CameraMetadata.CONTROL_SCENE_MODE_ACTION:
                v = "action";
                break;
            case CameraMetadata.CONTROL_SCENE_MODE_PORTRAIT:
                v = "portrait";
                break;
            case CameraMetadata.CONTROL_SCENE_MODE_LANDSCAPE:
                v = "landscape";
                break;
            case CameraMetadata.CONTROL_SCENE_MODE_NIGHT:
                v = "night";
                break;
            case CameraMetadata.CONTROL_SCENE_MODE_NIGHT_PORTRAIT:
                v = "night-portrait";
                break;
            case CameraMetadata.CONTROL_SCENE_MODE_THEATRE:
                v = "theatre";
                break;
            case CameraMetadata.CONTROL_SCENE_MODE_BEACH:
                v = "beach";
                break;
            case CameraMetadata.CONTROL_SCENE_MODE_SNOW:
                v = "snow";
                break;
            case CameraMetadata.CONTROL_SCENE_MODE_SUNSET:
                v = "sunset";
                break;
            case CameraMetadata.CONTROL_SCENE_MODE_STEADYPHOTO:
                v = "steadyphoto";
                break;
            case CameraMetadata.CONTROL_SCENE_MODE_FIREWORKS:
                v = "fireworks";
                break;
            case CameraMetadata.CONTROL_SCENE_MODE_SPORTS:
                v = "sports";
                break;
            case CameraMetadata.CONTROL_SCENE_MODE_PARTY:
                v = "party";
                break;
            case CameraMetadata.CONTROL_SCENE_MODE_CANDLELIGHT:
                v = "candlelight";
                break;
            case CameraMetadata.CONTROL_SCENE_MODE_BARCODE:
                v = "barcode";
                break;
        }
        return v;
    }

    /**
     * Inverse of sceneModeString. "auto" and any unknown name give DISABLED, so
     * sceneModeInt(sceneModeString(x)) returns x for every listed constant; null input throws
     * NullPointerException.
     */
    public static int sceneModeInt(String s) {
        int v = CameraMetadata.CONTROL_SCENE_MODE_DISABLED;
        switch (s) {
            case "auto":
                v = CameraMetadata.CONTROL_SCENE_MODE_DISABLED;
                break;
            case "action":
                v = CameraMetadata.CONTROL_SCENE_MODE_ACTION;
                break;
            case "portrait":
                v = CameraMetadata.CONTROL_SCENE_MODE_PORTRAIT;
                break;
            case "landscape":
                v = CameraMetadata.CONTROL_SCENE_MODE_LANDSCAPE;
                break;
            case "night":
                v = CameraMetadata.CONTROL_SCENE_MODE_NIGHT;
                break;
            case "night-portrait":
                v = CameraMetadata.CONTROL_SCENE_MODE_NIGHT_PORTRAIT;
                break;
            case "theatre":
                v = CameraMetadata.CONTROL_SCENE_MODE_THEATRE;
                break;
            case "beach":
                v = CameraMetadata.CONTROL_SCENE_MODE_BEACH;
                break;
            case "snow":
                v = CameraMetadata.CONTROL_SCENE_MODE_SNOW;
                break;
            case "sunset":
                v = CameraMetadata.CONTROL_SCENE_MODE_SUNSET;
                break;
            case "steadyphoto":
                v = CameraMetadata.CONTROL_SCENE_MODE_STEADYPHOTO;
                break;
            case "fireworks":
                v = CameraMetadata.CONTROL_SCENE_MODE_FIREWORKS;
                break;
            case "sports":
                v = CameraMetadata.CONTROL_SCENE_MODE_SPORTS;
                break;
            case "party":
                v = CameraMetadata.CONTROL_SCENE_MODE_PARTY;
                break;
            case "candlelight":
                v = CameraMetadata.CONTROL_SCENE_MODE_CANDLELIGHT;
                break;
            case "barcode":
                v = CameraMetadata.CONTROL_SCENE_MODE_BARCODE;
                break;
        }
        return v;
    }


    /**
     * camera2 focus mode to String
     *
     * @param f CameraMetadata value
     * @return focus mode string
     */
    public static String focusModeString(int f) {
        // Starts as an empty string, so an unlisted constant returns "" here where the other
        // int-to-string methods return null.
        String v = "";
        switch (f) {
            // AF mode OFF, in which the lens is driven by a set focus distance, is named "manual".
            case CameraMetadata.CONTROL_AF_MODE_OFF:
                v = "manual";
                break;
            case CameraMetadata.CONTROL_AF_MODE_AUTO:
                v = "auto";
                break;
            case CameraMetadata.CONTROL_AF_MODE_MACRO:
                v = "macro";
                break;
            case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
                v = "continuous-video";
                break;
            case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
                v = "continuous-picture";
                break;
            // EDOF is named "infinity", and focusModeInt maps "infinity" back to EDOF.
            case CameraMetadata.CONTROL_AF_MODE_EDOF:
                v = "infinity";
                break;
        }
        return v;
    }

    /**
     * String to camera2 focus mode
     *
     * @param f focus mode string
     * @return CameraMetadata value
     */
    public static int focusModeInt(String f) {
        // AUTO is the fallback, so an unknown name such as "fixed" gives AUTO; null input throws
        // NullPointerException.
        int v = CameraMetadata.CONTROL_AF_MODE_AUTO;
        switch (f) {
            case "manual":
                v = CameraMetadata.CONTROL_AF_MODE_OFF;
                break;
            case "auto":
                v = CameraMetadata.CONTROL_AF_MODE_AUTO;
                break;
            case "macro":
                v = CameraMetadata.CONTROL_AF_MODE_MACRO;
                break;
            case "continuous-video":
                v = CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
                break;
            case "continuous-picture":
                v = CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
                break;
            case "infinity":
                v = CameraMetadata.CONTROL_AF_MODE_EDOF;
                break;
        }
        return v;
    }
}
