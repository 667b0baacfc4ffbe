/*
 * Robolectric tests of MainActivity, each starting from AppStart.launch or a hand-built activity.
 * The tests cover the double back press that exits and the SD card tree picker: what its caller is
 * told and which volume ID is saved under a card label. They also cover the storage error toast on
 * resume, which depends on the saved folder, and the request for a single missing permission.
 * Timed behaviour is checked by moving the main looper's clock forward instead of waiting in real
 * time.
 */
package jp.valmevia.cutoutcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import jp.valmevia.cutoutcamera.callback.ActivityCallback;
import jp.valmevia.cutoutcamera.utility.SAFUtil;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final Uri CARD_TREE = Uri.parse("content://com.android.externalstorage.documents/tree/ABCD-1234%3A");
    private static final Uri PRIMARY_TREE = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A");

    /**
     * Moves the main looper's clock forward by ms and runs whatever falls due, so a two-second
     * window passes at once.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A press of the device's back key. */
    private static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Runs the work the key handling posted, such as showing the toast, before the test reads
        // it.
        idleFor(0);
    }

    @Test
    public void backTwiceWithinTwoSecondsExitsAndLaterPressesToastAgain() {
        // Trace: the first press toasts (count 1), and after 2100 ms the window has closed, so the
        // second press toasts again (count 2). The third press comes 1500 ms after the second,
        // inside its window, so it finishes with no further toast.
        MainActivity a = AppStart.launch().get();

        back(a);
        assertEquals(a.getString(R.string.double_back_press_exit), ShadowToast.getTextOfLatestToast());
        // This is past two seconds, so the first press no longer pairs with the next.
        idleFor(2100);
        back(a);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(a.isFinishing());
        // This is within two seconds of the last press, so the next press exits.
        idleFor(1500);
        back(a);
        assertTrue(a.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    /** What the picker's caller is told. */
    private static class Answer implements ActivityCallback {
        /**
         * The count proves the caller is told exactly once for each request.
         */
        int calls;
        Uri uri;
        String path;
        boolean grant;

        @Override
        public void onActivityRequestExternalAccess(Context context, Uri uri, String path, boolean grant) {
            calls++;
            this.uri = uri;
            this.path = path;
            this.grant = grant;
        }
    }

    /** Asks for access to the path's card; the picker answers with the result and tree. */
    private static Answer requestAccess(MainActivity a, String path, int result, Uri tree) {
        Answer answer = new Answer();
        // The activity must answer by starting the tree picker with request code 42. receiveResult
        // then feeds the chosen result back to the activity, which reports to the Answer.
        a.requestExternalAccess(answer, path);
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(42, picker.requestCode);
        // With no tree the result carries no Intent, as when the picker is cancelled.
        shadowOf(a).receiveResult(picker.intent, result, tree == null ? null : new Intent().setData(tree));
        assertEquals(1, answer.calls);
        assertEquals(path, answer.path);
        return answer;
    }

    @Test
    public void sdCardAccessTakesTheChosenTreeAndReportsSuccess() {
        MainActivity a = AppStart.launch().get();

        // The path names the card by the same volume ID the tree carries, so the tree is granted
        // as chosen.
        Answer answer = requestAccess(a, "/storage/ABCD-1234/DCIM", Activity.RESULT_OK, CARD_TREE);

        assertTrue(answer.grant);
        assertEquals(CARD_TREE, answer.uri);
        // The tree must be persisted with write access so the app keeps it beyond this result.
        assertEquals(CARD_TREE, a.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertTrue(a.getContentResolver().getPersistedUriPermissions().get(0).isWritePermission());
    }

    @Test
    public void sdCardAccessFailsWhenCancelledOrTheVolumeIdIsUnknown() {
        MainActivity a = AppStart.launch().get();

        Answer cancelled = requestAccess(a, "/storage/ABCD-1234/DCIM", Activity.RESULT_CANCELED, null);
        assertFalse(cancelled.grant);
        // A cancel gives no URI as well as no grant.
        assertNull(cancelled.uri);
        // A card named by a label needs the tree of a card (its ID is saved); the primary tree has none.
        Answer primary = requestAccess(a, "/storage/sdcard1/DCIM", Activity.RESULT_OK, PRIMARY_TREE);
        assertFalse(primary.grant);
        // A refused tree is not persisted.
        assertTrue(a.getContentResolver().getPersistedUriPermissions().isEmpty());
        Answer labelled = requestAccess(a, "/storage/sdcard1/DCIM", Activity.RESULT_OK, CARD_TREE);
        assertTrue(labelled.grant);
        // The label sdcard1 is tied to the card's volume ID under the key VID plus the label.
        assertEquals("ABCD-1234", PreferenceManager.getDefaultSharedPreferences(a).getString("VIDsdcard1", null));
        // A folder of the card granted instead of its root: the ID saved is still the card's.
        requestAccess(a, "/storage/extSdCard/DCIM", Activity.RESULT_OK, Uri.parse(CARD_TREE + "DCIM"));
        assertEquals("ABCD-1234", PreferenceManager.getDefaultSharedPreferences(a).getString("VIDextSdCard", null));
    }

    private static void saveLocation(Context c, String path) {
        // commit writes synchronously, so the value is in place before the next resume reads it.
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putString(c.getString(R.string.camera_save_location_key), path).commit();
    }

    @Test
    public void resumeWithAnUnwritableCardFolderToastsTheStorageError() {
        ActivityController<MainActivity> controller = AppStart.launch();
        MainActivity a = controller.get();
        File card = new File(SAFUtil.getExternalStorageDirs(a).get(0), "Card");
        // A removable folder with no granted tree fails the storage check that runs on resume.
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        saveLocation(a, card.getPath());

        // A pause and resume reruns the check with the new save location.
        controller.pause().resume();
        idleFor(0);

        assertEquals(a.getString(R.string.check_storage_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resumeWithAFolderOnTheDeviceStorageToastsNothing() {
        ActivityController<MainActivity> controller = AppStart.launch();
        MainActivity a = controller.get();
        // The same folder left non-removable counts as device storage, so the check passes
        // silently.
        saveLocation(a, new File(SAFUtil.getExternalStorageDirs(a).get(0), "Card").getPath());

        controller.pause().resume();
        idleFor(0);

        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aMissingPermissionIsAskedForAloneAndThePagerShowsOnceAllAreGranted() {
        // RECORD_AUDIO is left out here, which launch would grant along with the other three.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity asking = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Only the missing permission is asked for, and the activity finishes without building the
        // pager.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(asking).getLastRequestedPermission().requestedPermissions);
        assertTrue(asking.isFinishing());
        assertNull(asking.findViewById(R.id.pagerContents));

        // launch grants all four, so no request is made and the pager holds both pages.
        MainActivity granted = AppStart.launch().get();
        assertNull(shadowOf(granted).getLastRequestedPermission());
        assertFalse(granted.isFinishing());
        assertEquals(2, ((ViewPager) granted.findViewById(R.id.pagerContents)).getAdapter().getCount());
    }
}
