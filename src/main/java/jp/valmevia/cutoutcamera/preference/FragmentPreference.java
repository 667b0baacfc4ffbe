/*
 * Builds the settings screen from an XML resource, sets the version entry's summary from the
 * package manager, and wires click handlers for the legal notice, privacy policy and gallery sweep
 * entries. The dialogs those handlers open are kept in static fields. Each handler dismisses the
 * previous dialog before opening a new one, and onDestroy dismisses both dialogs and disposes the
 * save-location chooser's popup.
 */
package jp.valmevia.cutoutcamera.preference;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.ContextCompat;
import android.view.View;

import jp.valmevia.cutoutcamera.R;
import jp.valmevia.cutoutcamera.camera.adapter.AdapterThumbnail;
import jp.valmevia.cutoutcamera.dialog.DialogConfirm2;

public class FragmentPreference extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private static final String URL_PRIVACY_POLICY = "https://privacy-policy.example/";

    private PreferenceDirChooser preferenceDirChooser;

    /**
     * These are static so the static nested listener classes can reach them without a fragment
     * reference.
     */
    public static DialogAbout dialogAbout;
    public static DialogConfirm2 dialogConfirm;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        // All four keys must be declared in R.xml.preferences; if one is missing, findPreference
        // returns null and the lines below that use it throw.
        Preference version = findPreference(getString(R.string.version_key));
        Preference legal = findPreference(getString(R.string.legal_key));
        Preference policy = findPreference(getString(R.string.policy_key));
        Preference sweep = findPreference(getString(R.string.gallery_sweep_key));

        legal.setOnPreferenceClickListener(new PrefLegal());
        policy.setOnPreferenceClickListener(new PrefPolicy());
        sweep.setOnPreferenceClickListener(new PrefGallerySweep());

        // Stays empty if the package lookup fails, so the version summary is then blank.
        String v = "";

        try
        {
            Context c = version.getContext();
            PackageManager pm = c.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(c.getPackageName(), 0);

            v = pi.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        version.setSummary(v);

        {
            // The cast requires the save-location entry to be declared as a PreferenceDirChooser
            // in the XML; the reference is kept so onDestroy can dispose its popup.
            preferenceDirChooser = (PreferenceDirChooser) findPreference(getString(R.string.camera_save_location_key));
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Because the dialogs are static, they are closed and cleared here so a later fragment
        // instance does not find dialogs left over from this one.
        if (dialogAbout != null)
        {
            dialogAbout.dismiss();
        }
        dialogAbout = null;

        if (dialogConfirm != null)
        {
            dialogConfirm.dismiss();
        }
        dialogConfirm = null;

        if (preferenceDirChooser != null)
        {
            preferenceDirChooser.dispose();
        }
        preferenceDirChooser = null;
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // getView is non-null here because PreferenceFragment builds its view in onCreateView,
        // which runs before onActivityCreated.
        View v = getView();

        v.setBackgroundColor(ContextCompat.getColor(v.getContext(), R.color.preferenceBackground));
        // A clickable root consumes taps on empty space instead of letting them pass to whatever
        // lies beneath the fragment.
        v.setClickable(true);
    }

    /**
     * The click opens a confirmation dialog with this object as its callback; only the OK path
     * runs AdapterThumbnail.sweep, using the context the dialog supplies.
     */
    private static class PrefGallerySweep implements Preference.OnPreferenceClickListener, DialogConfirm2.Callback
    {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            if (dialogConfirm != null)
            {
                dialogConfirm.dismiss();
            }
            dialogConfirm
                    = new DialogConfirm2(preference.getContext(), R.string.gallery_sweep_title, R.string.dialog_execute, this);

            // Returning false reports the click as unhandled, so the framework's default handling
            // for the preference still runs.
            return false;
        }

        @Override
        public void onDialogConfirmOk(Context c)
        {
            AdapterThumbnail.sweep(c);
        }
    }

    private static class PrefPolicy implements Preference.OnPreferenceClickListener
    {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            // Opens the policy page in whatever app handles ACTION_VIEW for that URI, starting it
            // from the preference's context.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL_PRIVACY_POLICY));
            preference.getContext().startActivity(browserIntent);
            return false;
        }
    }

    private static class PrefLegal implements Preference.OnPreferenceClickListener
    {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            if (dialogAbout != null)
            {
                dialogAbout.dismiss();
            }
            dialogAbout = new DialogAbout(preference.getContext());

            return false;
        }
    }
}
