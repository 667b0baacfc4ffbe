/*
 * Hosts the app's pages and camera-level input. onCreate first checks camera, audio and storage
 * permissions. Only when all are already granted does it build the pager and the rotation and
 * orientation detectors; otherwise it asks for the missing ones and finishes. Volume keys are
 * consumed and forwarded to a static KeyNotify listener, which onStop clears.
 * requestExternalAccess stores a callback and path in fields, launches a folder-tree picker, and
 * requestExternalAccessResult later reads those fields to report the outcome. Each onResume
 * rechecks that the saved location can be created and written.
 */
package jp.valmevia.cutoutcamera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.valmevia.cutoutcamera.callback.ActivityCallback;
import jp.valmevia.cutoutcamera.camera.callback.KeyNotify;
import jp.valmevia.cutoutcamera.camera.utility.AppDictionary;
import jp.valmevia.cutoutcamera.camera.utility.DetectOrientation;
import jp.valmevia.cutoutcamera.camera.utility.DetectRotation;
import jp.valmevia.cutoutcamera.camera.utility.Setting;
import jp.valmevia.cutoutcamera.camera.utility.ToolBox;
import jp.valmevia.cutoutcamera.include.DEBUG;
import jp.valmevia.cutoutcamera.page.Pager;
import jp.valmevia.cutoutcamera.preference.SettingActivity;
import jp.valmevia.cutoutcamera.utility.SAFUtil;
import jp.valmevia.cutoutcamera.utility.Trap;

public class MainActivity extends AppCompatActivity {
    // Intent Result Code
    private static final int REQUEST_SETTING = 1;
    /**
     * This is the only request code onActivityResult acts on; the result from the settings screen
     * falls into the default branch.
     */
    private static final int REQUEST_SECONDARY_STORAGE_ACCESS = 42;

    // Key Event Connector
    private static KeyNotify keyNotify;
    /**
     * The listener is static, so there is one per process; each call replaces it and onStop clears
     * it, so a listener must register again after each stop.
     */
    public static void setKeyNotify(KeyNotify listener) {
        keyNotify = listener;
    }

    // Double back press exit flag
    private boolean doubleBackToExitPressedOnce = false;

    // Permission Request
    private static final int REQUEST_PERMISSION = 1;
    private static final String[] PERMISSION_LIST = new String[]{
            Manifest.permission.CAMERA
            , Manifest.permission.RECORD_AUDIO
            , Manifest.permission.READ_EXTERNAL_STORAGE
            , Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Becomes true only after init() has run in onCreate; it stays false when permissions had to
     * be requested.
     */
    protected boolean permissionCheck;

    // Utility Module
    private DetectRotation detectRotation;
    private DetectOrientation detectOrientation;

    // External Storage Access
    private ActivityCallback activityCallback;
    private String storagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppDictionary.init(this);

        // Full Screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // If any permission is missing, permissionCheck() has already asked for it and finished
        // the activity, so no layout is built in this instance.
        if (permissionCheck()) {
            init();
            permissionCheck = true;
        }
    }

    private void init() {
        setContentView(R.layout.activity_main);

        // Automatic Save Instance
        FragmentManager fm = getSupportFragmentManager();
        // popBackStack is asynchronous, so the count is read from the unchanged stack each pass
        // and one pop is queued per entry that exists now.
        for (int i=0; i<fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }

        ViewPager pager = (ViewPager) findViewById(R.id.pagerContents);
        FragmentPagerAdapter adapter = new Pager(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // Keeps up to two pages on each side of the visible one alive, so neighbouring pages are
        // not rebuilt when swiping.
        pager.setOffscreenPageLimit(2);

        // Rotation Detector
        detectRotation = new DetectRotation(this);
        detectRotation.init();
        detectOrientation = new DetectOrientation(this);
        detectOrientation.init();

        // Brand Glow Effect
        ToolBox.brandGlowEffect(this, ContextCompat.getColor(this, R.color.camera_scrollGrow));
    }

    @Override
    protected void onStart() {
        DEBUG.out("MainActivity: onStart");

        super.onStart();
    }

    @Override
    protected void onResume() {
        DEBUG.out("MainActivity: onResume");

        super.onResume();

        // Runs on every return to the foreground, including after SettingActivity closes, so a
        // changed save location is checked again.
        checkStorage();
    }

    @Override
    protected void onPause() {
        DEBUG.out("MainActivity: onPause");

        super.onPause();
    }

    @Override
    protected void onStop() {
        DEBUG.out("MainActivity: onStop");

        super.onStop();

        // Drops the static reference so a stopped listener no longer gets volume events and is not
        // kept alive by this class.
        MainActivity.keyNotify = null;
    }

    /**
     * Returns false and finishes the activity whenever a permission request had to be made.
     */
    private boolean permissionCheck() {
        boolean result = true;

        if (!_permissionCheck()) {
            finish();
            result = false;
        }
        return result;
    }

    private boolean _permissionCheck() {
        return requestPermission(REQUEST_PERMISSION, PERMISSION_LIST);
    }

    /**
     * Only ungranted permissions are requested, and the method returns before the user answers.
     * Example: camera granted, audio denied → only RECORD_AUDIO is requested and false is
     * returned. It returns true only when nothing is missing.
     */
    private boolean requestPermission(int request, String[] permission) {
        boolean result = false;

        List<String> requestPermission = new ArrayList<>();
        for (String p : permission) {
            int granted = ContextCompat.checkSelfPermission(this, p);
            if (granted != PackageManager.PERMISSION_GRANTED) {
                requestPermission.add(p);
            }
        }

        if (requestPermission.size() != 0) {
            String[] ary = requestPermission.toArray(new String[0]);

            ActivityCompat.requestPermissions(this, ary, request);
        } else {
            result = true;
        }

        return result;
    }

    // for API23
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results are only logged; init() is not called here, since the activity was already
        // finished when the request was made.
        if (requestCode == REQUEST_PERMISSION) {
            int index = 0;
            for (String permission : permissions) {
                DEBUG.out(permission, grantResults[index++]);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;

        int action = event.getAction();
        int keycode = event.getKeyCode();
        // Both volume keys return true for press and release, so the system never changes the
        // volume. The listener gets the action to tell the two apart, and the keys are consumed
        // even when no listener is set.
        switch(keycode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            result = true;
            if (keyNotify != null) {
                keyNotify.onKeyVolume(event, action);
            }
            break;
        default:
            result = super.dispatchKeyEvent(event);
            break;
        }

        return result;
    }

    public void preference() {
        Intent intent = new Intent(this, SettingActivity.class);
        startActivityForResult(intent, REQUEST_SETTING);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case REQUEST_SECONDARY_STORAGE_ACCESS:
                requestExternalAccessResult(resultCode, intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Only a second press while the flag is still set actually exits.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
        }
        else {
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, R.string.double_back_press_exit, Toast.LENGTH_SHORT).show();

            // Clears the flag after 2000 ms, so a press after that counts as a new first press.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * The callback and path are kept in fields until the picker returns; a second call before then
     * overwrites the first caller's values.
     */
    public void requestExternalAccess(ActivityCallback callback, String path) {
        // Start Callback
        activityCallback = callback;
        storagePath = path;

        // API 21 and up open the folder-tree picker. On API 19 the callback is dropped and a Trap
        // is constructed. Below 19 nothing is launched and the callback stays stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // API21 から以上で呼び出し可能
            final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, REQUEST_SECONDARY_STORAGE_ACCESS);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            // API19
            activityCallback = null;
            new Trap();
        }
    }

    private void requestExternalAccessResult(int resultCode, Intent intent) {
        // A null intent is handled the same as a cancel or denial.
        if (intent != null && resultCode == Activity.RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Uri uri = intent.getData();
                DEBUG.out("GRANT", uri.getPath());

                // Short-circuit order: saveUUID runs only when the path's volume is not already
                // known to SAFUtil. If neither succeeds, failure is reported and the grant is not
                // persisted.
                if (SAFUtil.isContainsVolume(storagePath)
                    || SAFUtil.saveUUID(this, uri, storagePath)) {
                    // Permission Add
                    int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    // Persisting keeps the read/write grant on the chosen tree across app
                    // restarts, instead of only for this session.
                    getContentResolver().takePersistableUriPermission(uri, takeFlags);
                } else {
                    // Volume UUID Save Error
                    if (activityCallback != null) {
                        activityCallback.onActivityRequestExternalAccess(this, null, storagePath, false);
                        activityCallback = null;
                    }
                    return;
                }
            }

            // Success reports the picked tree URI together with the path the caller asked for,
            // then clears the callback so it fires only once.
            if (activityCallback != null) {
                activityCallback.onActivityRequestExternalAccess(this, intent.getData(), storagePath, true);
                activityCallback = null;
            }
        } else {
            if (activityCallback != null) {
                // Cancel / Not Grant
                activityCallback.onActivityRequestExternalAccess(this, null, storagePath, false);
                activityCallback = null;
            }
        }
    }

    /**
     * Acts only on locations SAFUtil treats as external. One toast is shown at most: canWrite is
     * checked only after makePath succeeds.
     */
    private void checkStorage() {
        String path = Setting.loadSaveLocation(this);
        if (SAFUtil.isExternalStorage(path)) {
            // Make Folder
            if (!SAFUtil.makePath(this, path)) {
                Toast.makeText(this, R.string.check_storage_error, Toast.LENGTH_LONG).show();
            } else if (!SAFUtil.canWrite(this, path)) {
                Toast.makeText(this, R.string.check_storage_error, Toast.LENGTH_LONG).show();
            }
        }
    }

}
