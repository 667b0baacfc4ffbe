/*
 * A full-screen activity that hosts FragmentPreference and handles the storage-access-framework
 * folder grant that PreferenceDirChooser asks for. requestExternalAccess records the callback and
 * path and launches the document-tree picker. onActivityResult routes the reply to
 * requestExternalAccessResult, which persists the URI permission on acceptance and reports the
 * outcome to the callback once. Each call overwrites the stored callback and path, so only one
 * request can be pending at a time.
 */
package jp.valmevia.cutoutcamera.preference;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import jp.valmevia.cutoutcamera.callback.ActivityCallback;
import jp.valmevia.cutoutcamera.include.DEBUG;
import jp.valmevia.cutoutcamera.utility.SAFUtil;
import jp.valmevia.cutoutcamera.utility.Trap;

public class SettingActivity extends Activity
{
    /**
     * The request code is matched in onActivityResult; results with any other code are ignored
     * here.
     */
    private static final int REQUEST_SECONDARY_STORAGE_ACCESS = 42;

    private ActivityCallback activityCallback;
    private String storagePath;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Window w = getWindow();

        w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // This runs on every onCreate, including recreation, so a new fragment replaces any
        // restored one.
        getFragmentManager().beginTransaction().replace(android.R.id.content,
                new FragmentPreference()).commit();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case REQUEST_SECONDARY_STORAGE_ACCESS:
                requestExternalAccessResult(resultCode, data);
                break;
        }
    }


    /**
     * From API 21 the system picker asks the user for a folder tree. On KitKat the callback is
     * dropped and never called. Below KitKat nothing is launched, and the callback stays set.
     */
    public void requestExternalAccess(ActivityCallback c, String path)
    {
        activityCallback = c;
        storagePath = path;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(i, REQUEST_SECONDARY_STORAGE_ACCESS);
        }
        else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
        {
            activityCallback = null;
            new Trap();
        }
    }

    private void requestExternalAccessResult(int result, Intent data)
    {
        // On cancel or missing data, failure is reported once and the callback is cleared so no
        // later result reaches it.
        if ((data == null) || (result != RESULT_OK))
        {
            if (activityCallback != null)
            {
                activityCallback.onActivityRequestExternalAccess(this, null, storagePath, false);
                activityCallback = null;
            }
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            Uri uri = data.getData();

            DEBUG.out("GRANT", uri.getPath());

            // Evaluation short-circuits, so saveUUID runs only when isContainsVolume rejects the
            // path; if both fail, failure is reported and no permission is kept.
            if ((SAFUtil.isContainsVolume(storagePath))
                    || (SAFUtil.saveUUID(this, uri, storagePath)))
            {
                // The grant is made persistable so access to the tree survives restarts; the flags
                // must be among those the picker result granted.
                getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            else
            {
                if (activityCallback != null)
                {
                    activityCallback.onActivityRequestExternalAccess(this, null, storagePath, false);
                    activityCallback = null;
                }
                return;
            }
        }

        if (activityCallback != null)
        {
            // On success the picked tree URI is passed on, and PreferenceDirChooser checks write
            // access again itself.
            activityCallback.onActivityRequestExternalAccess(this, data.getData(), storagePath, true);
            activityCallback = null;
        }
    }
}
