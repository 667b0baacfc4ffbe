/*
 * Lets the user pick a save directory in a popup file explorer and stores the chosen absolute path
 * under this preference's key. Internal paths are saved at once, and removable-storage paths are
 * saved only when SAFUtil reports write access. Otherwise a request dialog leads to
 * SettingActivity.requestExternalAccess, whose result returns through
 * onActivityRequestExternalAccess. selectDir holds the pending path across these asynchronous
 * steps, while path mirrors the stored value for the summary.
 */
package jp.valmevia.cutoutcamera.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

import jp.valmevia.cutoutcamera.R;
import jp.valmevia.cutoutcamera.callback.ActivityCallback;
import jp.valmevia.cutoutcamera.camera.utility.Setting;
import jp.valmevia.cutoutcamera.camera.utility.ToolBox;
import jp.valmevia.cutoutcamera.dialog.DialogRequest;
import jp.valmevia.cutoutcamera.explorer.PopupFileExplorer;
import jp.valmevia.cutoutcamera.include.DEBUG;
import jp.valmevia.cutoutcamera.utility.SAFUtil;

@SuppressWarnings("unused")
public class PreferenceDirChooser extends Preference
        implements PopupFileExplorer.Callback,
        DialogRequest.OnDialogRequest,
        ActivityCallback
{
    private static final String PREF_KEY_SAVE_LOCATION = "xKeySaveLocation";

    /**
     * This is the fallback when the XML gives no defaultValue attribute.
     */
    private String home = Setting.HOME_DIR;

    private String selectDir;
    private String path;

    private PopupFileExplorer popupFileExplorer;

    public PreferenceDirChooser(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        String d = attrs.getAttributeValue(null, "defaultValue");

        if (d == null)
        {
            path = home;
        }
        else
        {
            path = d;
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();

        dispose();
    }

    /**
     * Nulls the popup after dismissing it, so repeated calls, from onDestroy and later from
     * finalize, do nothing more.
     */
    public void dispose()
    {
        if (popupFileExplorer != null)
        {
            popupFileExplorer.dismiss();
        }
        popupFileExplorer = null;
    }


    @Override
    protected void onBindView(View view)
    {
        // The stored value is read again on every bind so the summary follows update(), whose
        // notifyChanged triggers a rebind; the last known path is the fallback when nothing is
        // stored.
        SharedPreferences p = getSharedPreferences();

        if (p != null)
        {
            path = p.getString(getKey(), path);
        }

        setSummary(path);

        super.onBindView(view);
    }

    @Override
    protected void onClick()
    {
        // Any open explorer is closed first, so only one popup is alive and referenced at a time.
        if (popupFileExplorer != null)
        {
            popupFileExplorer.dismiss();
        }
        // The explorer reports back through the Callback methods below, and only onExplorerDecide
        // acts on the result.
        popupFileExplorer = new PopupFileExplorer(getContext(),
                PREF_KEY_SAVE_LOCATION, 0, R.layout.popup_dir_explorer, this);
    }

    @Override
    public void onExplorerSelectDir(int id, File dir)
    {
    }

    @Override
    public void onExplorerSelectFile(int id, File file)
    {
    }

    @Override
    public void onExplorerDecide(int id, File select)
    {
        String d = select.getAbsolutePath();

        // From API 24, a directory directly under the root is rejected: "/storage" has parent "/",
        // so it stops here, while "/storage/emulated" has parent "/storage" and passes. "/" itself
        // has a null parent and passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            if (File.separator.equals(new File(d).getParent()))
            {
                // ルートからの保存はほぼ無理なので操作を何もしない
                return;
            }
        }

        // This is stored before branching because the request dialog and activity-result paths
        // later save this field, not d.
        selectDir = d;
        // Paths that SAFUtil does not treat as external storage need no grant and are saved
        // immediately.
        if (!SAFUtil.isExternalStorage(d))
        {
            update();
        }
        else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
        {
            // On KitKat, an external path only produces an error toast, and nothing is saved.
            ToolBox.errorToast(getContext(), R.string.kitkat_sd_save_impossible);
        }
        else if (SAFUtil.canWrite(getContext(), d))
        {
            update();
        }
        else
        {
            // The dialog shows d. Choosing to proceed calls onDialogRequestDecide, while
            // cancelling does nothing and leaves the stored value unchanged.
            new DialogRequest(getContext(), R.layout.dialog_reqest, R.color.colorPrimary,
                    R.string.dialog_request_permission, d, R.string.dialog_sd_access_authority, this);
        }
    }

    @Override
    public void onExplorerDismiss(int id)
    {
    }


    /**
     * commit writes synchronously, so the value is in the preferences before notifyChanged rebinds
     * and onBindView reads it back.
     */
    private void update()
    {
        DEBUG.out("update", selectDir);

        SharedPreferences.Editor e = getEditor();

        e.putString(getKey(), selectDir);

        e.commit();

        notifyChanged();
    }


    @Override
    public void onDialogRequestDecide()
    {
        // The cast requires this preference to be hosted in a SettingActivity, which calls back
        // here with the access result.
        SettingActivity s = (SettingActivity) getContext();
        s.requestExternalAccess(this, selectDir);
    }

    @Override
    public void onDialogRequestCancel()
    {
    }


    @Override
    public void onActivityRequestExternalAccess(Context c, Uri uri, String path, boolean result)
    {
        // A refused or cancelled request does nothing. A granted one is checked again, and if
        // write access is still not reported, the request dialog reappears, repeating until the
        // user cancels or the check passes.
        if (result)
        {
            if (SAFUtil.canWrite(c, selectDir))
            {
                update();
            }
            else
            {
                new DialogRequest(getContext(), R.layout.dialog_reqest, R.color.colorPrimary,
                        R.string.dialog_request_permission, selectDir, R.string.dialog_sd_access_authority, this);
            }
        }
    }
}
