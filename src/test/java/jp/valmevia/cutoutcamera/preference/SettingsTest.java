/*
 * Drives the settings screen in Robolectric the way a user would. openSettings launches the camera
 * screen and taps its settings button, then builds SettingActivity from the intent that tap
 * started; every test calls it first, and it also sets main. Helpers find a preference's row in
 * the settings ListView by key, bind it, tap it, and then idle the main looper so posted work
 * finishes before any assertion. The tests cover the version summary, the about dialog, the policy
 * link, the sweep of media rows whose files are missing, the save-location folder explorer with
 * its removable-storage request, and the strict-preview check box.
 */
package jp.valmevia.cutoutcamera.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.valmevia.cutoutcamera.AppStart;
import jp.valmevia.cutoutcamera.MainActivity;
import jp.valmevia.cutoutcamera.R;
import jp.valmevia.cutoutcamera.camera.utility.Setting;
import jp.valmevia.cutoutcamera.popup.PopupDirChooser_old;
import jp.valmevia.cutoutcamera.utility.SAFUtil;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static void idle() {
        // Runs the tasks queued on the main looper, so that work posted by clicks, dialogs and
        // preference updates has finished before the next lookup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The camera screen, set by openSettings and null until then; the save-location test uses it
     * after the settings change to take a real picture.
     */
    private MainActivity main;

    /** The settings screen, started the way the camera screen's settings button starts it. */
    private SettingActivity openSettings() {
        main = AppStart.launch().get();
        main.findViewById(R.id.buttonSettings).performClick();
        // The button starts the settings screen for a result, so the intent is taken from the
        // started-for-result queue rather than the plain started-activity queue.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        // The activity is built from the captured intent itself, so it receives whatever extras
        // the camera screen put in it.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        idle();
        return settings;
    }

    private static int position(SettingActivity s, int key) {
        ListView list = s.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares each adapter item's key with the resource string, because a key is known
            // here only by its resource id.
            if (s.getString(key).equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                return i;
            }
        }
        // A key that is not in the list fails with its name, rather than with an index or cast
        // error later on.
        throw new AssertionError("no preference " + s.getString(key));
    }

    /** The row of a preference as the settings list binds it. */
    private static View row(SettingActivity s, int key) {
        ListView list = s.findViewById(android.R.id.list);
        // A null convert view makes the adapter bind a fresh row, so this also works for rows that
        // are scrolled out of view.
        return list.getAdapter().getView(position(s, key), null, list);
    }

    private static String summary(SettingActivity s, int key) {
        return String.valueOf(((TextView) row(s, key).findViewById(android.R.id.summary)).getText());
    }

    /** A tap on a preference's row. */
    private static void click(SettingActivity s, int key) {
        ListView list = s.findViewById(android.R.id.list);
        int i = position(s, key);
        // Passes the bound row, its position and its id, as a real tap would; the preference list
        // routes this to the preference's own click handling.
        list.performItemClick(row(s, key), i, list.getItemIdAtPosition(i));
        idle();
    }

    private static String dialogText(Dialog d, int id) {
        return String.valueOf(((TextView) d.findViewById(id)).getText());
    }

    @Test
    public void settingsButtonOpensThePreferences() {
        SettingActivity s = openSettings();

        View content = s.getFragmentManager().findFragmentById(android.R.id.content).getView();
        assertEquals(ContextCompat.getColor(s, R.color.preferenceBackground),
                ((ColorDrawable) content.getBackground()).getColor());
        ListView list = s.findViewById(android.R.id.list);
        // Six adapter entries; a preference added to or removed from the screen changes this
        // count.
        assertEquals(6, list.getAdapter().getCount());
        // Children exist only once the list has been laid out, so this checks that the rows were
        // actually drawn.
        assertTrue(list.getChildCount() > 0);
    }

    @Test
    public void versionShowsTheManifestVersionName() throws Exception {
        SettingActivity s = openSettings();

        String name = s.getPackageManager().getPackageInfo(s.getPackageName(), 0).versionName;
        assertEquals("1.0", name);
        assertEquals(name, summary(s, R.string.version_key));
    }

    @Test
    public void legalOpensTheAboutDialog() {
        SettingActivity s = openSettings();
        click(s, R.string.legal_key);

        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The about text is the TextView that AppStart.find returns from the alert's custom panel;
        // only its start is compared.
        TextView text = AppStart.find(d.findViewById(android.support.v7.appcompat.R.id.custom), TextView.class);
        assertTrue(String.valueOf(text.getText()).startsWith("This application is used Material Icons by Google"));
    }

    @Test
    public void policyOpensThePolicyAddress() {
        SettingActivity s = openSettings();
        click(s, R.string.policy_key);

        Intent browser = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser intent must carry exactly this Uri as its data.
        assertEquals(Uri.parse("https://privacy-policy.example/"), browser.getData());
    }

    /** Puts a media row for the file; only files named *.mp4 are videos. */
    private static void mediaRow(ContentResolver cr, File file) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // The extension alone picks the table, so "gone.mp4" goes to the video table and both .jpg
        // names go to the images table; the file itself need not exist.
        cr.insert(file.getName().endsWith(".mp4") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    private static List<String> mediaPaths(ContentResolver cr) {
        List<String> paths = new ArrayList<>();
        // The "external" files table spans both the images and the video rows, and sorting by path
        // keeps the list order the same on every run.
        try (Cursor c = cr.query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.MediaColumns.DATA}, null, null, MediaStore.MediaColumns.DATA)) {
            while (c.moveToNext()) {
                paths.add(c.getString(0));
            }
        }
        return paths;
    }

    /** A picture that is there, a picture and a video whose files are gone. */
    private static String[] gallery(SettingActivity s) throws Exception {
        File kept = new File(s.getCacheDir(), "kept.jpg");
        // Only kept.jpg is created, and it is empty; the two gone files are never written, so only
        // their rows exist.
        new FileOutputStream(kept).close();
        ContentResolver cr = s.getContentResolver();
        mediaRow(cr, kept);
        mediaRow(cr, new File(s.getCacheDir(), "gone.jpg"));
        mediaRow(cr, new File(s.getCacheDir(), "gone.mp4"));
        // The snapshot holds every row in the table, including any that were there before this
        // call.
        return mediaPaths(cr).toArray(new String[0]);
    }

    @Test
    public void gallerySweepAsksAndRemovesTheRowsOfMissingFiles() throws Exception {
        SettingActivity s = openSettings();
        gallery(s);
        click(s, R.string.gallery_sweep_key);

        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog must be the sweep's confirmation, recognised by its title, before the
        // positive button is pressed.
        assertEquals(s.getString(R.string.gallery_sweep_title), dialogText(d, android.support.v7.appcompat.R.id.alertTitle));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(d.isShowing());
        // Only kept.jpg may remain, so both missing rows, one in images and one in video, must go,
        // while the row whose file exists is kept.
        assertEquals(Arrays.asList(new File(s.getCacheDir(), "kept.jpg").getAbsolutePath()),
                mediaPaths(s.getContentResolver()));
    }

    @Test
    public void gallerySweepCancelledRemovesNothing() throws Exception {
        SettingActivity s = openSettings();
        String[] before = gallery(s);
        click(s, R.string.gallery_sweep_key);

        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        assertFalse(d.isShowing());
        // Compared with the snapshot taken before the tap, so no row in either table may change.
        assertEquals(Arrays.asList(before), mediaPaths(s.getContentResolver()));
    }

    private static View explorer() {
        // The explorer is a PopupWindow rather than a dialog, so it is found through the
        // application's shadow.
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(w.isShowing());
        return w.getContentView();
    }

    private static String path(View explorer) {
        return String.valueOf(((TextView) explorer.findViewById(R.id.textPath)).getText());
    }

    /** A finger's tap (longer than the list's 100 ms minimum) on the folder list's row of name. */
    private static void tap(View explorer, String name) {
        RecyclerView list = explorer.findViewById(R.id.listFiles);
        // Only rows that have been laid out are searched, so a folder scrolled out of view is
        // reported as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (name.equals(String.valueOf(((TextView) item.findViewById(R.id.text)).getText()))) {
                float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
                long t = SystemClock.uptimeMillis();
                list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                // Both events are sent at once, but they carry times 200 ms apart, and the list
                // measures the press from those times.
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y, 0));
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static String storage(SettingActivity s) {
        // The first storage root, which is also the folder the explorer opens on.
        return SAFUtil.getExternalStorageDirs(s).get(0);
    }

    @Test
    public void saveLocationIsTheFolderDecidedInTheExplorer() throws Exception {
        SettingActivity s = openSettings();
        File trip = new File(storage(s), "Trip");
        assertTrue(trip.mkdirs());
        click(s, R.string.camera_save_location_key);

        View x = explorer();
        assertEquals(storage(s), path(x));
        assertEquals(View.VISIBLE, x.findViewById(R.id.cardStorage0).getVisibility());
        tap(x, "Trip");
        // Tapping a folder row moves into it, so the path text becomes the full path of Trip.
        assertEquals(trip.getPath(), path(x));
        x.findViewById(R.id.buttonDecide).performClick();
        idle();

        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        // Decide closes the popup, stores the folder and refreshes the preference's summary.
        assertEquals(trip.getPath(), Setting.loadSaveLocation(s));
        assertEquals(trip.getPath(), summary(s, R.string.camera_save_location_key));

        // The next picture taken on the camera screen (focus off: the shutter shoots at once).
        main.findViewById(R.id.buttonAutoFocus).performClick();
        main.findViewById(R.id.buttonCapture).performClick();
        // Waits until Trip holds exactly one entry, which shows the shot was saved in the newly
        // decided folder.
        AppStart.waitFor(() -> trip.list().length == 1);
        assertTrue(trip.list()[0].endsWith(".jpg"));
    }

    @Test
    public void explorerCancelKeepsTheOldFolderAndGoesUpWithDotDot() {
        SettingActivity s = openSettings();
        String old = Setting.loadSaveLocation(s);
        assertTrue(new File(storage(s), "A/B").mkdirs());
        click(s, R.string.camera_save_location_key);

        View x = explorer();
        tap(x, "A");
        tap(x, "B");
        // The ".." row goes up one level, from A/B back to A.
        tap(x, "..");
        assertEquals(new File(storage(s), "A").getPath(), path(x));
        x.findViewById(R.id.buttonCancel).performClick();
        idle();

        // Cancel leaves both the stored folder and the summary at the value read before the
        // explorer opened.
        assertEquals(old, Setting.loadSaveLocation(s));
        assertEquals(old, summary(s, R.string.camera_save_location_key));
    }

    @Test
    public void explorerWithNoStorageOpensEmptyAndDecidesNothing() {
        SettingActivity s = openSettings();
        String old = Setting.loadSaveLocation(s);
        // An unknown storage state leaves no storage to show, so the first storage card is hidden.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        click(s, R.string.camera_save_location_key);

        View x = explorer();
        assertEquals(View.GONE, x.findViewById(R.id.cardStorage0).getVisibility());
        x.findViewById(R.id.buttonDecide).performClick();
        idle();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        // Decide still closes the popup, but with no folder shown it keeps the old location.
        assertEquals(old, Setting.loadSaveLocation(s));
    }

    @Test
    public void oldDirChooserDecidesTheShownFolderWhenHomeIsMissing() {
        SettingActivity s = openSettings();
        File shown = new File(storage(s), "Shown");
        assertTrue(shown.mkdirs());
        // A one-element array, because the lambda can only assign into a final holder.
        String[] chosen = new String[1];
        // The home folder "Gone" is never created; only the shown folder exists.
        new PopupDirChooser_old(s, shown.getPath(), new File(storage(s), "Gone").getPath(), path -> chosen[0] = path);

        View x = explorer();
        x.findViewById(R.id.buttonHome).performClick();
        x.findViewById(R.id.buttonDecide).performClick();
        // Home with a missing home folder leaves the shown folder in place, and Decide reports
        // that folder.
        assertEquals(shown.getPath(), chosen[0]);
    }

    @Test
    public void sdCardFolderAsksForTheTreeAndAsksAgainWhileItStaysUnwritable() {
        SettingActivity s = openSettings();
        // A dense screen: the request dialog's title keeps its size in pixels.
        RuntimeEnvironment.setQualifiers("+xhdpi");
        String old = Setting.loadSaveLocation(s);
        File card = new File(storage(s), "Card");
        assertTrue(card.mkdirs());
        // Marking Card as removable makes deciding it go through the document-tree permission
        // request instead of being saved at once.
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        click(s, R.string.camera_save_location_key);
        View x = explorer();
        tap(x, "Card");
        x.findViewById(R.id.buttonDecide).performClick();
        idle();

        Dialog request = ShadowDialog.getLatestDialog();
        assertEquals(card.getPath(), dialogText(request, R.id.textTitle));
        TextView title = AppStart.find(request.findViewById(android.support.v7.appcompat.R.id.topPanel), TextView.class);
        assertEquals(s.getString(R.string.dialog_request_permission), String.valueOf(title.getText()));
        // The title's size in pixels must match the dimension resource to within half a pixel.
        assertEquals(s.getResources().getDimensionPixelSize(R.dimen.dialog_title_text), title.getTextSize(), 0.5f);
        request.findViewById(R.id.buttonDecide).performClick();
        idle();
        ShadowActivity.IntentForResult picker = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The picker is started with request code 42, the code the activity must match when the
        // result comes back.
        assertEquals(42, picker.requestCode);
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/ABCD-1234%3A");
        // Returns the tree Uri as the picker's answer, and the activity takes persistable
        // permission for it.
        shadowOf(s).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        idle();

        assertEquals(tree, s.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        // No documents provider answers for the tree here, so the folder stays unwritable.
        Dialog again = ShadowDialog.getLatestDialog();
        // A new request dialog is shown and the setting is not written, because the folder is
        // still unwritable.
        assertTrue(again != request && again.isShowing());
        assertEquals(old, Setting.loadSaveLocation(s));
    }

    @Test
    public void strictPreviewCheckBoxIsWhatSettingReads() {
        SettingActivity s = openSettings();
        // Off by default, as read through Setting.
        assertFalse(Setting.loadCartoonizeStrictPreview(s));

        click(s, R.string.cartoonize_strict_preview_key);

        // One tap turns the check box on, and Setting reads that stored value.
        assertTrue(Setting.loadCartoonizeStrictPreview(s));
    }
}
