package jp.valmevia.cutoutcamera;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore.Files.FileColumns;

import java.io.File;

/**
 * The host's media database as the devices the app targets (API 28 and below) keep it: a row keeps
 * the file path (_data) the app gives, and its name, folder (bucket) and media type follow from
 * that path and from the table it is inserted in. A path has one row (case aside): a second insert
 * of it is refused and gives no URI. Robolectric's own provider refuses _data, as scoped storage
 * does. One SQLite table serves the images, video and files URIs.
 */
public class LegacyMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE COLLATE NOCASE,"
                + " _display_name TEXT, title TEXT, bucket_display_name TEXT, mime_type TEXT,"
                + " media_type INTEGER, date_added INTEGER)");
        return true;
    }

    /** The media type a URI's table holds, or -1 for the files table (all types). */
    private static int mediaType(Uri uri) {
        if (uri.getPathSegments().contains("images")) return FileColumns.MEDIA_TYPE_IMAGE;
        if (uri.getPathSegments().contains("video")) return FileColumns.MEDIA_TYPE_VIDEO;
        return -1;
    }

    /** The caller's selection, narrowed to the URI's table and, for an item URI, to its row. */
    private static String where(Uri uri, String selection) {
        String where = selection == null ? "1" : "(" + selection + ")";
        if (mediaType(uri) >= 0) where += " AND media_type=" + mediaType(uri);
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) where += " AND _id=" + last;
        return where;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query("files", projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        File file = new File(values.getAsString(FileColumns.DATA));
        String name = file.getName();
        row.put(FileColumns.DISPLAY_NAME, name);
        row.put(FileColumns.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        row.put("bucket_display_name", file.getParentFile().getName());
        row.put(FileColumns.MEDIA_TYPE, Math.max(mediaType(uri), FileColumns.MEDIA_TYPE_NONE));
        row.put(FileColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        long id = db.insert("files", null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("files", where(uri, selection), args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("files", values, where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
