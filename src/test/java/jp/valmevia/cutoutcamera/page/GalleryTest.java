/*
 * Robolectric tests of the app's gallery page, and the static helpers and shared fields that
 * CartoonizeTest also imports. start() launches MainActivity and empties the two folders;
 * picture() and video() write files and register them in MediaStore; resume() makes the page
 * reload; rows() waits until every item is laid out with its thumbnail loaded and returns the row
 * views by name; touch() and tap() send finger gestures to the list. Fields are static and
 * reassigned by start() and controller.recreate(), so each test calls start() before any other
 * helper. Tests cover listing, folder choice, refresh, help, the picture and video viewers,
 * sharing and swipe-to-delete.
 */
package jp.valmevia.cutoutcamera.page;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.valmevia.cutoutcamera.AppStart;
import jp.valmevia.cutoutcamera.MainActivity;
import jp.valmevia.cutoutcamera.R;
import jp.valmevia.cutoutcamera.camera.popup.PopupPictureDeleteConfirm;
import jp.valmevia.cutoutcamera.camera.utility.Setting;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Shared across both test classes; start() assigns a fresh controller and activity.
     */
    static ActivityController<MainActivity> controller;
    static MainActivity activity;
    /** The save folder (Setting.loadSaveLocation: DCIM/Camera) and a second gallery folder. */
    static File dir, other;

    /** The app started, with its two gallery folders emptied of earlier tests' files. */
    static void start() {
        controller = AppStart.launch();
        activity = controller.get();
        // The save folder comes from the app's own setting, so tests write where the page reads.
        dir = new File(Setting.loadSaveLocation(activity));
        other = new File(dir.getParentFile(), "Other");
        // Only files directly in each folder are deleted; subfolders are not walked.
        for (File folder : new File[]{dir, other}) {
            folder.mkdirs();
            for (File file : folder.listFiles()) {
                file.delete();
            }
        }
    }

    /** A photo-like JPEG (gradient, block, noise), registered in MediaStore as PictureServer does. */
    static File picture(File folder, String name, int w, int h) throws Exception {
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            // noise runs 0 to 10 and varies with x and y, so no two neighbours are flat.
            int x = i % w, y = i / w, noise = (x * 7 + y * 13) % 11;
            // The block spans x in (w/5, w/2) and y in (h/3, 2h/3), e.g. x 161 to 399 and y 201 to
            // 399 for 800x600.
            boolean block = x > w / 5 && x < w / 2 && y > h / 3 && y < 2 * h / 3;
            // The block adds noise to a blue byte of 0x40, so there is no carry; elsewhere red
            // grows from 60 with y, green from 120 with x, blue stays 99, e.g. pixel (0,0) is red
            // 60, green 120, blue 99.
            pixels[i] = block ? 0xffc06040 + noise : 0xff000000 | (60 + 150 * y / h + noise) << 16 | (120 + 100 * x / w) << 8 | 99;
        }
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 95, so decoded pixels are close to, but not exactly, these values.
            Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // Only the MIME type and path are stored; the page's listing comes from these rows.
        register(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg", file);
        return file;
    }

    /** A 64x48 video of 2 s as the device's media retriever reads it, registered as VideoServer does. */
    static File video(File folder, String name) throws Exception {
        File file = new File(folder, name);
        // Eight bytes beginning an MP4 ftyp box give the file content; its size, length and frame
        // come from the retriever shadow below, keyed by path.
        Files.write(file.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        String path = file.getPath();
        addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // One blank frame at 1,000,000 microseconds, i.e. 1 s, half of the 2000 ms duration.
        addFrame(path, 1000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        register(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4", file);
        return file;
    }

    static void register(Uri table, String mime, File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        // The DATA column holds the path that mediaRows() matches.
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        activity.getContentResolver().insert(table, values);
    }

    static int mediaRows(File file) {
        // The Files table covers both images and videos, so any row with exactly this path is
        // counted.
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                null, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getPath()}, null)) {
            return cursor.getCount();
        }
    }

    static void idleFor(int ms) {
        // Advances the main looper's clock by ms, running every task that comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static RecyclerView list() {
        return activity.findViewById(R.id.listPicture);
    }

    static String text(View view, int id) {
        return String.valueOf(((TextView) view.findViewById(id)).getText());
    }

    /** The rows by name, once the list is laid out and every thumbnail has loaded. */
    static Map<String, View> rows() {
        // A TreeMap keeps the names sorted, which the tests' expected lists rely on.
        Map<String, View> rows = new TreeMap<>();
        AppStart.waitFor(() -> {
            // Cleared on every poll so rows from an earlier, incomplete pass do not remain.
            rows.clear();
            for (int i = 0; i < list().getChildCount(); i++) {
                View row = list().getChildAt(i);
                // Returning false keeps waiting while any row's thumbnail is still loading.
                if (row.findViewById(R.id.progressLoading).getVisibility() != View.GONE) return false;
                rows.put(text(row, R.id.textFilename), row);
            }
            // Done only with no layout pending and one child per adapter item, so every item must
            // be on screen; two rows with the same name would never match the count.
            return !list().isLayoutRequested() && rows.size() == list().getAdapter().getItemCount();
        });
        return rows;
    }

    static List<String> names() {
        return new ArrayList<>(rows().keySet());
    }

    static View row(String name) {
        View row = rows().get(name);
        assertNotNull(name, row);
        return row;
    }

    /** The page resumed (the user comes back to the app), which reloads the folders and items. */
    static void resume() {
        // A pause then resume, like the user leaving and coming back.
        controller.pause().resume();
    }

    /** A finger on the list at the row's centre: down, moved up by dy in steps, held, up. */
    static void touch(View row, int dy, int holdMs) {
        // Row coordinates are relative to the list, so the touch hits the row's centre in the
        // list's own space.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 5 ms apart, each dy/10 further up, e.g. dy = 250 rises 25 px per step; skipped
        // when dy is 0.
        for (int i = 1; i <= 10 && dy != 0; i++) {
            idleFor(5);
            list().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y - dy * i / 10f, 0));
        }
        idleFor(holdMs);
        list().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y - dy, 0));
        // The wait after the up lets popups and animations started by the gesture settle.
        idleFor(500);
    }

    static void tap(View row) {
        touch(row, 0, 20);
    }

    static PopupWindow popup() {
        // The latest popup of the whole application, asserted to be showing.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup != null && popup.isShowing());
        return popup;
    }

    static Bitmap bitmap(View image) {
        // The view must be an ImageView holding a BitmapDrawable, or the casts fail.
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
    }

    @Test
    public void pageListsTheFolderPicturesAndVideosWithThumbnails() throws Exception {
        start();
        picture(dir, "land.jpg", 320, 240);
        picture(dir, "port.jpg", 240, 320);
        video(dir, "clip.mp4");
        // gone.jpg keeps its MediaStore row after its file is deleted.
        File gone = picture(dir, "gone.jpg", 32, 24);
        gone.delete();
        picture(other, "else.jpg", 32, 24);
        resume();

        // The deleted file is still listed from its row, while else.jpg in the other folder is
        // not.
        assertEquals(Arrays.asList("clip.mp4", "gone.jpg", "land.jpg", "port.jpg"), names());
        assertEquals("320 x 240", text(row("land.jpg"), R.id.textInfo));
        assertNotNull(bitmap(row("land.jpg").findViewById(R.id.imageFile)));
        assertEquals("240 x 320", text(row("port.jpg"), R.id.textInfo));
        View portrait = row("port.jpg").findViewById(R.id.imageFile);
        // The portrait thumbnail is drawn taller than wide.
        assertTrue(portrait.getHeight() > portrait.getWidth());
        assertEquals("64 x 48", text(row("clip.mp4"), R.id.textInfo));
        assertNotNull(bitmap(row("clip.mp4").findViewById(R.id.imageFile)));
        ImageView broken = row("gone.jpg").findViewById(R.id.imageFile);
        // A missing file shows the broken-image drawable and no size.
        assertEquals(R.drawable.ic_broken_image_24dp, shadowOf(broken.getDrawable()).getCreatedFromResId());
        assertEquals("", text(row("gone.jpg"), R.id.textInfo));
    }

    @Test
    public void choosingAGalleryListsThatFolder() throws Exception {
        start();
        picture(dir, "mine.jpg", 32, 24);
        picture(other, "else.jpg", 32, 24);
        // A picture in the storage root, which newer devices keep in no bucket.
        File root = picture(dir.getParentFile().getParentFile(), "root.jpg", 32, 24);
        ContentValues noBucket = new ContentValues();
        // The bucket name is set to null for the root picture's row only.
        noBucket.putNull(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
        activity.getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, noBucket,
                MediaStore.MediaColumns.DATA + "=?", new String[]{root.getPath()});
        // The folder list is read when the page is made: the app is started again.
        controller.recreate();
        activity = controller.get();
        Spinner spinner = activity.findViewById(R.id.spinnerGalleryList);
        // Three entries with "Other" at position 2; the page first shows the save folder only.
        assertEquals(3, spinner.getCount());
        assertEquals("Other", spinner.getItemAtPosition(2));
        assertEquals(Arrays.asList("mine.jpg"), names());

        spinner.setSelection(2);
        AppStart.waitFor(() -> names().equals(Arrays.asList("else.jpg")));
        // The chosen gallery is stored in the settings.
        assertEquals("Other", Setting.loadGalleryName(activity));
        spinner.setSelection(1);
        // Position 1 lists the files of both folders and the bucketless root picture.
        AppStart.waitFor(() -> names().equals(Arrays.asList("else.jpg", "mine.jpg", "root.jpg")));
    }

    @Test
    public void refreshAndATakenPictureShowNewItems() throws Exception {
        start();
        picture(dir, "a.jpg", 32, 24);
        // Not yet listed: the page loaded its items before the picture was written.
        assertEquals(0, names().size());
        activity.findViewById(R.id.buttonRefresh).performClick();
        AppStart.waitFor(() -> names().equals(Arrays.asList("a.jpg")));

        // A picture taken on the camera page (focus off: the shutter shoots at once).
        activity.findViewById(R.id.buttonAutoFocus).performClick();
        activity.findViewById(R.id.buttonCapture).performClick();
        AppStart.waitFor(() -> names().size() == 2);
        // Every file in the save folder, sorted, matches the listed names.
        String[] files = dir.list();
        Arrays.sort(files);
        assertEquals(Arrays.asList(files), names());
    }

    @Test
    public void helpShowsAndATapHidesIt() {
        start();
        // The camera page has a buttonHelp too: the gallery's is the one beside buttonRefresh.
        ViewGroup bar = (ViewGroup) activity.findViewById(R.id.buttonRefresh).getParent();
        View help = activity.findViewById(R.id.layoutHelp2);
        bar.findViewById(R.id.buttonHelp).performClick();
        assertEquals(View.VISIBLE, help.getVisibility());
        help.performClick();
        assertEquals(View.GONE, help.getVisibility());
    }

    @Test
    public void tapOpensThePictureTurnedToLandscapeAndATapTogglesItsTools() throws Exception {
        start();
        File file = picture(dir, "a.jpg", 240, 320);
        resume();
        tap(row("a.jpg"));

        View content = popup().getContentView();
        View image = content.findViewById(R.id.imagePicture);
        // The 240x320 picture is shown turned to 320x240.
        assertEquals(320, bitmap(image).getWidth());
        assertEquals(240, bitmap(image).getHeight());
        assertEquals(file.getPath(), text(content, R.id.textPath));
        View tools = content.findViewById(R.id.layoutTool);
        // A tap on the picture hides the tools; the idle lets the change finish before the check.
        image.performClick();
        idleFor(500);
        assertEquals(View.INVISIBLE, tools.getVisibility());
        image.performClick();
        idleFor(500);
        assertEquals(View.VISIBLE, tools.getVisibility());
    }

    @Test
    public void shareSendsAContentUriThatReadsAsThePicture() throws Exception {
        start();
        File file = picture(dir, "a.jpg", 320, 240);
        resume();
        tap(row("a.jpg"));
        popup().getContentView().findViewById(R.id.buttonShare).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("image/jpeg", intent.getType());
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content Uri from the app's file provider, with a read grant for the receiver.
        assertEquals("jp.valmevia.cutoutcamera.fileprovider", uri.getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // Reading the Uri returns exactly the file's bytes.
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void swipeUpAsksToDeleteAndCancelKeepsWhileAcceptDeletesFileAndRow() throws Exception {
        start();
        File a = picture(dir, "a.jpg", 32, 24);
        File b = picture(dir, "b.jpg", 32, 24);
        resume();
        // A 250 px upward swipe without a hold brings the delete confirmation; dismissing it
        // counts as a cancel.
        touch(row("a.jpg"), 250, 0);
        popup().dismiss();
        assertTrue(a.exists());
        assertEquals(1, mediaRows(a));
        assertEquals(Arrays.asList("a.jpg", "b.jpg"), names());
        // After the cancel the row is moved back to its place.
        assertEquals(0f, row("a.jpg").getTranslationY(), 0);

        touch(row("a.jpg"), 250, 0);
        // A click on the confirmation's content accepts the delete.
        popup().getContentView().performClick();
        assertFalse(a.exists());
        assertEquals(0, mediaRows(a));
        AppStart.waitFor(() -> names().equals(Arrays.asList("b.jpg")));
        assertTrue(b.exists());
        // The remaining row is not left moved by the removal.
        assertEquals(0f, row("b.jpg").getTranslationY(), 0);
    }

    @Test
    public void acceptingADeleteReportsNoCancel() {
        start();
        List<String> calls = new ArrayList<>();
        // Built directly for position 4; a click must report an accept only, with no cancel.
        new PopupPictureDeleteConfirm(list(), 4, new PopupPictureDeleteConfirm.DeleteCallback() {
            public void onDeleteAccept(View anchor, int position) { calls.add("accept " + position); }
            public void onDeleteCancel(int position) { calls.add("cancel " + position); }
        });
        popup().getContentView().performClick();
        assertEquals(Arrays.asList("accept 4"), calls);
    }

    @Test
    public void tapOnAVideoPlaysItInTheVideoDialog() throws Exception {
        start();
        File file = video(dir, "clip.mp4");
        resume();
        tap(row("clip.mp4"));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        VideoView video = dialog.findViewById(R.id.videoView);
        assertEquals(file.getPath(), shadowOf(video).getVideoPath());
        // The player reports the video ready: the seek bar counts its length in 100 ms steps.
        shadowOf(video).setDuration(12345);
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        // 12345 ms / 100 ms is 123 in integer division.
        assertEquals(123, ((SeekBar) dialog.findViewById(R.id.seekVideo)).getMax());
        assertTrue(video.isPlaying());
    }
}
