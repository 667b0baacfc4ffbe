/*
 * Robolectric tests of the cartoon popup that a long press on a gallery row opens, built on
 * GalleryTest's static state (activity, dir) and helpers. open() starts the app, sets the
 * strict-preview preference, writes a picture and long-presses its row; the other helpers then set
 * the level bar by touch, run a filter update, drive the save dialog and wait for the save's toast
 * and listing. Every test must call open() first, because start() inside it assigns the shared
 * activity and dir that all later helpers read. Results are checked by decoded size and by a mean
 * pixel difference from the original.
 */
package jp.valmevia.cutoutcamera.page;

import static jp.valmevia.cutoutcamera.page.GalleryTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import jp.valmevia.cutoutcamera.AppStart;
import jp.valmevia.cutoutcamera.R;
import jp.valmevia.cutoutcamera.utility.CartoonServer;

@RunWith(RobolectricTestRunner.class)
public class CartoonizeTest {

    /** The cartoonizer of a picture of the save folder, opened by a long press on its row. */
    private static View open(String name, int w, int h, boolean strict) throws Exception {
        // start() must run first: it assigns activity and dir, which the preference write and
        // picture() below use.
        start();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.cartoonize_strict_preview_key), strict).commit();
        // The picture is written after start() emptied the folder, and resume() reloads the list
        // so its row exists; without it the new file would not be listed.
        picture(dir, name, w, h);
        resume();
        // No movement and a 1000 ms hold make this a long press, where tap() holds only 20 ms.
        touch(row(name), 0, 1000);
        return popup().getContentView();
    }

    /** A finger put down on the level bar at the given fraction of its width; returns the level. */
    private static int level(View popup, float fraction) {
        SeekBar seek = popup.findViewById(R.id.seekCartoonLevel);
        long down = SystemClock.uptimeMillis();
        // The touch lands at the given share of the bar's width on its vertical centre, e.g. 0.5
        // on a 300 px bar touches x = 150.
        float x = seek.getWidth() * fraction, y = seek.getHeight() / 2f;
        seek.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A level above zero shows the touch moved the bar, and the label must show the same
        // number.
        assertTrue(seek.getProgress() > 0);
        assertEquals(String.valueOf(seek.getProgress()), text(popup, R.id.textCartoonLevel));
        return seek.getProgress();
    }

    private static void update(View popup) {
        popup.findViewById(R.id.buttonUpdate).performClick();
        // Done only once the progress view is gone and the save button is shown, which marks a
        // finished filter run.
        AppStart.waitFor(() -> popup.findViewById(R.id.progress).getVisibility() == View.GONE
                && popup.findViewById(R.id.buttonSave).getVisibility() == View.VISIBLE);
    }

    /** The save dialog the save button opens, checked to propose the given name. */
    private static Dialog saveDialog(View popup, String name) {
        popup.findViewById(R.id.buttonSave).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The proposed name has no extension; the path field must show the save folder.
        assertEquals(name, text(dialog.getWindow().getDecorView(), R.id.editFileName));
        assertEquals(dir.getPath(), text(dialog.getWindow().getDecorView(), R.id.textPath));
        return dialog;
    }

    /** Waits for the save's toast and checks the gallery lists the saved file. */
    private static void saved(File file) {
        AppStart.waitFor(() -> ("Saved:\n" + file.getPath()).equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one MediaStore row for the path, so the save registers the file once.
        assertEquals(1, mediaRows(file));
        AppStart.waitFor(() -> names().contains(file.getName()));
    }

    private static Bitmap decode(File file) {
        return BitmapFactory.decodeFile(file.getPath());
    }

    /** Mean difference per channel of two pictures of the same size (every 4th pixel). */
    private static double difference(Bitmap a, Bitmap b) {
        long sum = 0;
        // i walks the row-major pixel index in steps of 4, so a quarter of the pixels are sampled;
        // b must be at least as large as a.
        for (int i = 0; i < a.getWidth() * a.getHeight(); i += 4) {
            int p = a.getPixel(i % a.getWidth(), i / a.getWidth()), q = b.getPixel(i % a.getWidth(), i / a.getWidth());
            // Red, green and blue differences are added; alpha is ignored.
            sum += Math.abs((p >> 16 & 0xff) - (q >> 16 & 0xff)) + Math.abs((p >> 8 & 0xff) - (q >> 8 & 0xff)) + Math.abs((p & 0xff) - (q & 0xff));
        }
        // About w*h/4 samples of 3 channels each, so sum*4/(3*w*h) is the mean per channel, 0 to
        // 255; e.g. 400x300 gives 30000 samples and 90000 terms.
        return sum * 4.0 / (3.0 * a.getWidth() * a.getHeight());
    }

    @Test
    public void longPressPreviewsTheCartoonAtTheChosenLevelAndMode() throws Exception {
        View popup = open("pic.jpg", 800, 600, false);
        View preview = popup.findViewById(R.id.imagePreview);
        // The preview has been laid out before its bitmap is read.
        assertTrue(preview.getMeasuredHeight() > 0);
        Bitmap before = bitmap(preview);
        // Decoded to the 640x360 screen: every second pixel.
        assertEquals(400, before.getWidth());
        assertEquals(300, before.getHeight());

        level(popup, 0.6f);
        // The mode button switches the mode label to the landscape text.
        popup.findViewById(R.id.buttonCartoonMode).performClick();
        assertEquals(activity.getString(R.string.landscape), text(popup, R.id.textCartoonMode));
        update(popup);
        Bitmap after = bitmap(preview);
        assertEquals(400, after.getWidth());
        // A mean above 2 per channel shows the filter changed the previewed pixels.
        assertTrue(difference(before, after) > 2);
    }

    @Test
    public void saveWritesTheCartoonOfTheFullPictureAndListsIt() throws Exception {
        View popup = open("pic.jpg", 800, 600, false);
        int level = level(popup, 0.5f);
        // The proposed name is the picture's base name plus "_c" and the chosen level.
        Dialog dialog = saveDialog(popup, "pic_c" + level);
        dialog.findViewById(R.id.buttonDecide).performClick();

        File file = new File(dir, "pic_c" + level + ".jpg");
        saved(file);
        Bitmap cartoon = decode(file);
        assertEquals(800, cartoon.getWidth());
        assertEquals(600, cartoon.getHeight());
        assertTrue(difference(decode(new File(dir, "pic.jpg")), cartoon) > 2);
        // The save button stays available after a save.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.buttonSave).getVisibility());
    }

    @Test
    public void strictPreviewFiltersTheFullPictureAndSavesThatResult() throws Exception {
        View popup = open("pic.jpg", 800, 600, true);
        // Nothing to save before the first filter run.
        assertEquals(View.INVISIBLE, popup.findViewById(R.id.buttonSave).getVisibility());
        Bitmap before = bitmap(popup.findViewById(R.id.imagePreview));
        int level = level(popup, 0.4f);
        update(popup);
        // In strict mode the update puts the filtered picture into the preview.
        assertTrue(difference(before, bitmap(popup.findViewById(R.id.imagePreview))) > 2);

        saveDialog(popup, "pic_c" + level).findViewById(R.id.buttonDecide).performClick();
        File file = new File(dir, "pic_c" + level + ".jpg");
        saved(file);
        Bitmap cartoon = decode(file);
        assertEquals(800, cartoon.getWidth());
        assertTrue(difference(decode(new File(dir, "pic.jpg")), cartoon) > 2);
    }

    @Test
    public void portraitPictureIsPreviewedTurnedAndSavedUpright() throws Exception {
        // (Not updated here: the host's LEGACY graphics give a turned bitmap no pixels to filter.)
        View popup = open("tall.jpg", 600, 800, false);
        View preview = popup.findViewById(R.id.imagePreview);
        // The 600x800 picture is previewed turned to 800x600 and halved like the landscape one.
        assertEquals(400, bitmap(preview).getWidth());
        assertEquals(300, bitmap(preview).getHeight());

        // The level bar was never moved, so the proposed name ends in _c0.
        saveDialog(popup, "tall_c0").findViewById(R.id.buttonDecide).performClick();
        File file = new File(dir, "tall_c0.jpg");
        saved(file);
        // The saved cartoon keeps the upright 600x800 size of the source.
        assertEquals(600, decode(file).getWidth());
        assertEquals(800, decode(file).getHeight());
    }

    @Test
    public void saveDialogRefusesAnEmptyNameAndAsksBeforeOverwriting() throws Exception {
        View popup = open("pic.jpg", 400, 300, false);
        File file = new File(dir, "pic_c0.jpg");
        // The first save at level 0 creates the file the later save collides with.
        saveDialog(popup, "pic_c0").findViewById(R.id.buttonDecide).performClick();
        saved(file);
        // Cleared so that saved() below waits for the second save's toast, not the first.
        ShadowToast.reset();
        byte[] old = Files.readAllBytes(file.toPath());
        // Moving the level makes the second save's content differ, and the proposed name becomes
        // pic_cN with N above zero.
        Dialog dialog = saveDialog(popup, "pic_c" + level(popup, 0.5f));

        TextView name = dialog.findViewById(R.id.editFileName);
        name.setText("");
        // With an empty name the dialog stays and no new dialog opens.
        dialog.findViewById(R.id.buttonDecide).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(dialog, ShadowDialog.getLatestDialog());

        name.setText("pic_c0");
        // The name of an existing file brings up the overwrite confirmation.
        dialog.findViewById(R.id.buttonDecide).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_confirm_exist), text(confirm.getWindow().getDecorView(), R.id.textConfirm));
        // Cancel closes only the confirmation, leaving the save dialog open.
        confirm.findViewById(R.id.buttonCancel).performClick();
        assertFalse(confirm.isShowing());
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.buttonDecide).performClick();
        // Accepting the confirmation overwrites the file and closes the save dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDecide).performClick();
        assertFalse(dialog.isShowing());
        saved(file);
        // The bytes differ because the second save used another level.
        assertFalse(java.util.Arrays.equals(old, Files.readAllBytes(file.toPath())));
        // The picture and its cartoon, each once.
        assertEquals(2, list().getAdapter().getItemCount());
    }

    @Test
    public void saveOfAPictureGoneSinceOpeningReportsTheFailure() throws Exception {
        View popup = open("pic.jpg", 400, 300, false);
        File gone = new File(dir, "pic.jpg");
        // The source is removed after the popup opened, so the save has nothing to read.
        assertTrue(gone.delete());
        // As on a device, a file that is not there decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        saveDialog(popup, "pic_c0").findViewById(R.id.buttonDecide).performClick();
        AppStart.waitFor(() -> activity.getString(R.string.save_failed).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the save button is still shown.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.buttonSave).getVisibility());

        // The same through the Uri save, which a card's folder takes.
        ShadowToast.reset();
        File uri = new File(dir, "uri_c0.jpg");
        // Built directly with a file Uri target and the deleted picture's path as source; the same
        // failure toast is expected.
        new CartoonServer(popup, Uri.fromFile(uri), uri.getPath(), gone.getPath(), 0, true, null, null);
        AppStart.waitFor(() -> activity.getString(R.string.save_failed).equals(ShadowToast.getTextOfLatestToast()));
    }
}
