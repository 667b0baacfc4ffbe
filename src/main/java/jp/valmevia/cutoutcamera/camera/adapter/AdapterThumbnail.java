/*
 * Lists the device's images and videos from MediaStore as a thumbnail list, limited to the gallery
 * folder chosen in settings. The constructor, resume and flash rebuild the folder list and then
 * requery one shared cursor, and binding, taps and deletes all move that cursor to a position
 * before reading it. Thumbnails load asynchronously through PostImage and PostVideo. Touch events
 * pass through a MotionDetection: a tap opens a picture popup or a video dialog, and a long press
 * opens a cartoonizer popup. An upward swipe opens a delete confirmation, and accepting it deletes
 * the file and its MediaStore row and then requeries.
 */
package jp.valmevia.cutoutcamera.camera.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.valmevia.cutoutcamera.MainActivity;
import jp.valmevia.cutoutcamera.R;
import jp.valmevia.cutoutcamera.callback.ActivityCallback;
import jp.valmevia.cutoutcamera.camera.popup.DialogVideo;
import jp.valmevia.cutoutcamera.camera.popup.PopupPicture;
import jp.valmevia.cutoutcamera.camera.popup.PopupPictureDeleteConfirm;
import jp.valmevia.cutoutcamera.camera.type.Size;
import jp.valmevia.cutoutcamera.camera.utility.MotionDetection;
import jp.valmevia.cutoutcamera.camera.utility.PostImage;
import jp.valmevia.cutoutcamera.camera.utility.PostVideo;
import jp.valmevia.cutoutcamera.camera.utility.RecyclerViewTouchUtil;
import jp.valmevia.cutoutcamera.camera.utility.Setting;
import jp.valmevia.cutoutcamera.camera.utility.ToolBox;
import jp.valmevia.cutoutcamera.dialog.DialogRequest;
import jp.valmevia.cutoutcamera.popup.PopupCartoonizer;
import jp.valmevia.cutoutcamera.popup.PopupCartoonizer2;
import jp.valmevia.cutoutcamera.utility.CartoonServer;
import jp.valmevia.cutoutcamera.utility.SAFUtil;

/**
 * The adapter is also the swipe callback, the gesture listener, the delete and cartoon-server
 * callback and the permission-dialog listener, so most user actions come back to methods of this
 * one object.
 */
public class AdapterThumbnail extends RecyclerView.Adapter<AdapterThumbnail.ViewHolder>
        implements RecyclerViewTouchUtil.Callback, RecyclerView.OnItemTouchListener
        , MotionDetection.OnDetectionListener, PopupPictureDeleteConfirm.DeleteCallback, CartoonServer.Callback
        , DialogRequest.OnDialogRequest, ActivityCallback {
    /**
     * View type for a row whose file is missing; onCreateViewHolder gives it the landscape layout,
     * as it does VIDEO.
     */
    private static final int WRONG = 0;
    private static final int LANDSCAPE = 1;
    private static final int PORTRAIT = 2;
    private static final int VIDEO = 3;
    private static final Uri IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEO_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    /**
     * Only its column names are used, by filePath and fileName; the cursor itself is queried with
     * PROJECTION2, which starts with the same columns.
     */
    private static final String[] PROJECTION =
            {MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.DATE_ADDED};
    /**
     * MEDIA_TYPE is included so isTypeImage can tell images from videos on the adapter's cursor.
     */
    private static final String[] PROJECTION2 =
            {MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.MEDIA_TYPE
                    , MediaStore.Files.FileColumns.MIME_TYPE};

    /**
     * Shared position state: null until flash runs, closed and replaced by every flash, and nulled
     * by release.
     */
    private Cursor cursor;
    /**
     * タッチイベントを取得するヘルパ―クラス
     */
    private RecyclerViewTouchUtil touchUtil;
    /**
     * ジェスチャークラス
     */
    private MotionDetection gesture;

    /**
     * Folder names in display order: the save folder's name, "Camera", "All", then the MediaStore
     * bucket names, newest first.
     */
    private List<String> galleryList = new ArrayList<>();

    /**
     * Half of the thumbnail dimension resources, so a 200 px width resource gives 100; PostImage
     * gets the pair swapped for portrait pictures.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * このアダプターのリサイクラービュー
     */
    private RecyclerView recyclerView;

    private PopupPicture popupPicture;
    private PopupCartoonizer popupCartoonizer;
    private PopupCartoonizer2 popupCartoonizer2;
    /**
     * Path of the last delete attempt, kept so onDialogRequestDecide can ask for card access to
     * that same path.
     */
    private String deletePath;
    private DialogVideo dialogVideo;

    /**
     * フォルダ情報を設定するコンストラクター
     *
     * @param context
     */
    public AdapterThumbnail(Context context, List<String> list) {
        super();

        // galleryList must run first, because flash checks the stored folder name against that
        // list.
        galleryList(context);
        flash(context);

        imageWidth = context.getResources().getDimensionPixelSize(R.dimen.camera_thumbnail_width) / 2;
        imageHeight = context.getResources().getDimensionPixelSize(R.dimen.camera_thumbnail_height) / 2;

        //各アイテムの固有IDをセットする
        setHasStableIds(true);

        // The caller's list is overwritten with the folder names just gathered.
        list.clear();
        list.addAll(galleryList);
    }

    /**
     * カーソルやヘルパーを解放する
     */
    public void release() {
        // Runs from onDetachedFromRecyclerView; afterwards getItemCount reports zero until flash
        // builds a new cursor.
        if (cursor != null)
            cursor.close();
        if (touchUtil != null)
            touchUtil.dispose();
        cursor = null;
        touchUtil = null;
        gesture = null;
        recyclerView = null;
        popupPicture = null;
        popupCartoonizer = null;
    }

    /**
     * リサイクラービューにアダプターをセットするとき
     * このイベントがコールされる
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);

        // Registering as item touch listener routes every touch through onInterceptTouchEvent to
        // the gesture detector.
        rv.addOnItemTouchListener(this);
        touchUtil = new RecyclerViewTouchUtil(this, rv);
        gesture = new MotionDetection(rv.getContext(), this);
        // Kept for child lookups on taps, for the context used in deletes and for posting rebinds.
        recyclerView = rv;
    }

    /**
     * リサイクラービューからアダプターを外すとき
     * このイベントがコールされる
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView rv) {
        // Release runs before the listener is removed, so the touch helper and cursor go away
        // first.
        release();
        rv.removeOnItemTouchListener(this);
        super.onDetachedFromRecyclerView(rv);
    }

    /**
     * ファイルのパスを取得
     *
     * @param cursor
     * @return
     */
    private String filePath(Cursor cursor) {
        // The column index is looked up by name on each call; the cursor must already be on a
        // valid row.
        return cursor.getString(cursor.getColumnIndex(PROJECTION[0]));
    }

    /**
     * ファイル名を取得
     *
     * @param cursor
     * @return
     */
    private String fileName(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(PROJECTION[1]));
    }

    /**
     * タイプを取得
     *
     * @return タイプ
     */
    private static int mediaType(Cursor cursor) {
        // Works only on a cursor whose query included MEDIA_TYPE, such as the adapter's cursor or
        // the one in sweep.
        return cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
    }

    private static boolean isTypeImage(Cursor cursor) {
        int type = mediaType(cursor);
        // Every other media type is handled as video, since the queries return only images and
        // videos.
        return (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
    }

    /**
     * ギャラリー一覧と画像データを再読み込みする
     *
     * @param context
     */
    public void resume(Context context) {
        // Same order as the constructor, but the caller's list is not refreshed here.
        galleryList(context);
        flash(context);
    }

    /**
     * 画像データを更新
     *
     * @param context
     */
    public void flash(Context context) {
        if (cursor != null)
            cursor.close();

        // "All", or a folder no longer in galleryList, leaves dir empty, so the pattern "%/%"
        // matches every path with a slash; "Camera" gives "%Camera/%", which also matches a folder
        // such as "MyCamera/".
        String dir = Setting.loadGalleryName(context);
        if (dir.equals("All") || !galleryList.contains(dir))
            dir = "";

        Uri uri;
        uri = MediaStore.Files.getContentUri("external");
        // Newest first, with the display name descending as the tie-break; this order defines the
        // positions used everywhere else.
        cursor = context.getContentResolver().query(uri,
                PROJECTION2,
                "("+MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                        + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                        + ")" + " AND " + MediaStore.Files.FileColumns.DATA + " LIKE ?",
                new String[]{"%" + dir + "/%"}, MediaStore.Files.FileColumns.DATE_ADDED + " DESC," + MediaStore.Files.FileColumns.DISPLAY_NAME + " DESC");
        // The whole cursor was replaced, so every row and the item count must be redrawn.
        notifyDataSetChanged();
    }

    /**
     * ギャラリーフォルダをリストに入れる
     *
     * @param context
     */
    private void galleryList(Context context) {
        String savePath = Setting.loadSaveLocation(context);
        // The last path part names the save folder: "/storage/emulated/0/Pictures/Cutout" gives
        // "Cutout"; split drops trailing empty parts, so a trailing separator still yields that
        // name.
        String[] parts = savePath.split(File.separator);
        if (parts.length != 0) {
            String dirName = parts[parts.length - 1];
            // The list is cleared only when the split produced parts.
            galleryList.clear();
            if (!dirName.equals(""))
                galleryList.add(dirName);
        }
        if (!galleryList.contains("Camera"))
            galleryList.add("Camera");
        // "All" is appended on each call, after the fixed entries.
        galleryList.add("All");

        // All images and videos, newest first, so bucket names enter the list in order of their
        // most recent file.
        String[] projection = {MediaStore.Files.FileColumns._ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.DATE_ADDED};
        Cursor cur;
        Uri uri;

        uri = MediaStore.Files.getContentUri("external");
        cur = context.getContentResolver().query(uri,
                projection,
                "("+MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                        + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                        + ")",
                null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
        // With no cursor or no rows, the list keeps only the fixed entries added above.
        if (cur == null)
            return;

        if (cur.getCount() == 0) {
            cur.close();
            return;
        }

        cur.moveToFirst();
        String gallery = "";
        do {
            // The comparison is case sensitive. Only the lowercase bucket "camera" and files with no
            // bucket (the storage root) are skipped, and other names are added once each, newest
            // first.
            gallery = cur.getString(cur.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
            if (gallery != null && !gallery.equals("camera"))
                if (!galleryList.contains(gallery))
                    galleryList.add(gallery);
        } while (cur.moveToNext());
        cur.close();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int type) {
        LayoutInflater inflater;
        View view;
        int layout;
        ViewHolder holder;

        inflater = LayoutInflater.from(parent.getContext());
        // Only PORTRAIT gets its own layout; LANDSCAPE, VIDEO and WRONG all use the landscape one.
        switch (type) {
            case PORTRAIT:
                layout = R.layout.camera_item_picture_portrait;
                break;
            case LANDSCAPE:
            default:
                layout = R.layout.camera_item_picture_landscape;
                break;
        }
        view = inflater.inflate(layout, parent, false);
        holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Cursor cursor = this.cursor;
        // Each bind repositions the shared cursor before reading the row.
        cursor.moveToPosition(position);

        TextView title = holder.title;
        TextView info = holder.info;
        ImageView image = holder.image;
        ProgressBar progress = holder.progress;
        title.setText(fileName(cursor));
        // Holders are recycled, so the old bitmap is cleared and the spinner shown until the
        // loader finishes.
        image.setImageBitmap(null);
        progress.setVisibility(View.VISIBLE);
        final String path = filePath(cursor);
        File file = new File(path);
        Size size;
        // Images read their size from the file header, videos from their metadata; either gives
        // null when the file is missing.
        if (isTypeImage(cursor))
            size = getSize(cursor);
        else
            size = getVideoSize(cursor);
        if (size != null)
            info.setText(size.width + " x " + size.height);
        else
            info.setText("");
        // For an existing image, a 4000x3000 file gets (imageWidth, imageHeight) and a 3000x4000
        // or square one gets the pair swapped.
        if (file.exists()) {
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (isTypeImage(cursor)) {
                if (size != null) {
                    if (size.width > size.height)
                        new PostImage(image, path, imageWidth, imageHeight, progress).execute();
                    else
                        new PostImage(image, path, imageHeight, imageWidth, progress).execute();
                }
            } else {
                new PostVideo(image, path, progress).execute();
            }
        } else {
            // A missing file shows the broken-image icon centred and hides the spinner, since no
            // loader is started.
            Context context = image.getContext();
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_broken_image_24dp);

            image.setScaleType(ImageView.ScaleType.CENTER);
            image.setImageDrawable(drawable);
            progress.setVisibility(View.GONE);
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id names a slot in the current cursor order, not a particular
        // file.
        return position;
    }

    @Override
    public int getItemCount() {
        // Zero before the first flash and after release.
        return (cursor == null ? 0 : cursor.getCount());
    }

    @Override
    public int getItemViewType(int position) {
        Cursor cursor = this.cursor;
        cursor.moveToPosition(position);

        // Bounds are decoded even for videos; this returns null only when the file is missing,
        // which gives WRONG.
        Size size = getSize(cursor);
        if (size == null)
            return WRONG;

        // A 3000 wide by 4000 tall image is PORTRAIT; a square one is LANDSCAPE.
        if (isTypeImage(cursor))
            return (size.height > size.width ? PORTRAIT : LANDSCAPE);
        else
            return VIDEO;
    }

    private Size getSize(Cursor cursor) {
        Size size;
        String path = filePath(cursor);
        File file = new File(path);
        if (!file.exists()) {
            size = null;
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the header is read, so no pixel memory is allocated; if decoding fails,
            // BitmapFactory reports -1 for both sides instead of null.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            size = new Size(options.outWidth, options.outHeight);
        }
        return size;
    }

    /**
     * Returns null when the file is missing or cannot be opened, and 0x0 when width or height
     * metadata is absent.
     */
    private Size getVideoSize(Cursor cursor) {
        Size size = null;
        String path = filePath(cursor);
        File file = new File(path);
        if (file.exists()) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
            } catch (Exception e) {
                e.printStackTrace();
                try { retriever.release(); } catch (IOException ignored) { }
                return size;
            }
            String sw = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String sh = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // The retriever is released before the strings are parsed, because only the extracted
            // strings are needed.
            try { retriever.release(); } catch (IOException ignored) { }
            int w, h;
            if (sw != null && sh != null) {
                w = Integer.valueOf(sw);
                h = Integer.valueOf(sh);
                size = new Size(w, h);
            } else {
                size = new Size(0, 0);
            }
        }
        return size;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Dragging is off and only an upward swipe is allowed, which leads to onSwiped.
        final int drag = 0;
        final int swipe = ItemTouchHelper.UP;
        return ItemTouchHelper.Callback.makeMovementFlags(drag, swipe);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Rows are never reordered.
        return false;
    }

    @Override
    public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder
            , int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
        // The confirmation popup reports back through onDeleteAccept or onDeleteCancel with this
        // position.
        final int position = holder.getAdapterPosition();
        new PopupPictureDeleteConfirm(holder.itemView, position, this);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    }

    /**
     * The file is deleted before its MediaStore row, and the media type is read before flash
     * replaces the cursor; a missing file skips deletion but still has its row removed.
     */
    private void itemRemove(Context context, int position) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = this.cursor;
        cursor.moveToPosition(position);
        final String path = filePath(cursor);

        File file = new File(path);
        // If the file cannot be deleted, the MediaStore row is kept and the list is reloaded.
        // For a file on the card, deleteFile has already shown the permission request.
        if (file.exists())
            if (!deleteFile(path)) {
                flash(context);
                return;
            }

        if (isTypeImage(cursor))
            removeImage(cr, path);
        else
            removeVideo(cr, path);
        flash(context);
    }

    private void removeImage(ContentResolver cr, String path) {
        String[] projection = {MediaStore.Images.ImageColumns._ID};
        // Finds the row by exact path and deletes it by id; only the first match is deleted.
        Cursor cur = cr.query(IMAGE_URI, projection,
                MediaStore.Images.ImageColumns.DATA + " =?", new String[]{path}, null);
        if (cur == null)
            return;

        if (cur.getCount() == 0) {
            cur.close();
            return;
        }

        cur.moveToFirst();
        long id = cur.getLong(cur.getColumnIndex(projection[0]));
        Uri uri = ContentUris.appendId(IMAGE_URI.buildUpon(), id).build();
        cr.delete(uri, null, null);
        cur.close();
    }

    private void removeVideo(ContentResolver cr, String path) {
        String[] projection = {MediaStore.Video.VideoColumns._ID};
        // Same steps as removeImage, but on the video table.
        Cursor cur = cr.query(VIDEO_URI, projection,
                MediaStore.Video.VideoColumns.DATA + " =?", new String[]{path}, null);
        if (cur == null)
            return;

        if (cur.getCount() == 0) {
            cur.close();
            return;
        }

        cur.moveToFirst();
        long id = cur.getLong(cur.getColumnIndex(projection[0]));
        Uri uri = ContentUris.appendId(VIDEO_URI.buildUpon(), id).build();
        cr.delete(uri, null, null);
        cur.close();
    }

    private boolean deleteFile(String path) {
        File file = new File(path);
        // Stored before any branch, so a later permission grant can refer to this path.
        deletePath = path;
        // On the card from Lollipop on, deletion goes through SAFUtil; on failure the access
        // dialog is shown and false stops itemRemove. Below Lollipop the card branch returns true
        // without deleting, and onDeleteAccept blocks KitKat card deletes beforehand.
        if (SAFUtil.isExternalStorage(path)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                boolean result = SAFUtil.deleteFile(recyclerView.getContext(), path);
                if (!result) {
                    requestPermission(path);
                    return false;
                }
                return true;
            }
        } else {
            // Internal storage is deleted directly; a file already gone counts as deleted.
            if (file.exists())
                return file.delete();
        }
        return true;
    }

    @Override
    public void onDeleteAccept(View view, int position) {
        if (view == null)
            return;
        // On KitKat a card file is refused with an error toast, and the row is rebound as if the
        // delete had been cancelled.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            Cursor cursor = this.cursor;
            cursor.moveToPosition(position);
            final String path = filePath(cursor);
            if (SAFUtil.isExternalStorage(path)) {
                ToolBox.errorToast(view.getContext(), R.string.kitkat_sd_delete_impossible);
                onDeleteCancel(position);
                return;
            }
        }

        itemRemove(view.getContext(), position);
        // Posted so that, after the requery, every row is rebound on a later frame, which also
        // redraws the swiped row.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                notifyItemRangeChanged(0, getItemCount());
            }
        });
    }

    @Override
    public void onDeleteCancel(int position) {
        // Rebinds every row so the row swiped away is drawn again.
        notifyItemRangeChanged(0, getItemCount());
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event) {
        // Returns false so the list and the swipe helper still receive every event after the
        // detector sees it.
        gesture.onTouchEvent(event);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent event) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public void onMotionTapUp(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();
        // Nothing happens when the tap lands between rows.
        View view = recyclerView.findChildViewUnder(x, y);
        Cursor cursor = this.cursor;
        String path;
        if (view != null) {
            int position = recyclerView.getChildAdapterPosition(view);
            cursor.moveToPosition(position);
            path = filePath(cursor);
            // Any open picture popup or video dialog is dismissed first, so at most one of each
            // stays open.
            if (popupPicture != null)
                popupPicture.dismiss();
            if (dialogVideo != null)
                dialogVideo.dismiss();
            File file = new File(path);
            // Opens a viewer only when the file still exists, choosing the image popup or the
            // video dialog by media type.
            if (file.exists())
                if (isTypeImage(cursor))
                    popupPicture = new PopupPicture(view, path);
                else
                    dialogVideo = new DialogVideo(view, path);
        }
    }

    @Override
    public void onMotionLongPress(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();
        View view = recyclerView.findChildViewUnder(x, y);
        Cursor cursor = this.cursor;
        String path;
        if (view != null) {
            int position = recyclerView.getChildAdapterPosition(view);
            cursor.moveToPosition(position);
            path = filePath(cursor);
            // The strict-preview setting chooses between the two cartoonizer popups; this adapter
            // is passed as their server callback, and there is no file or media type check here.
            boolean strict = Setting.loadCartoonizeStrictPreview(view.getContext());
            if (!strict) {
                if (popupCartoonizer != null)
                    popupCartoonizer.dismiss();
                popupCartoonizer = new PopupCartoonizer(view, path, this);
            } else {
                if (popupCartoonizer2 != null)
                    popupCartoonizer2.dismiss();
                popupCartoonizer2 = new PopupCartoonizer2(view, path, this);
            }
        }
    }

    @Override
    public void onCartoonServerComplete(Context context, String path) {
        // Requeries the list after the cartoon server reports completion.
        flash(context);
    }

    @Override
    public void onCartoonServerFailed(Context context) {
    }

    private void requestPermission(String path) {
        // Choosing to proceed in this dialog leads to onDialogRequestDecide.
        new DialogRequest(recyclerView.getContext(), R.layout.dialog_reqest
        ,R.color.colorPrimary, R.string.dialog_request_permission
        , path, R.string.dialog_sd_access_authority, this);
    }

    @Override
    public void onDialogRequestDecide() {
        // recyclerView is null after release; the cast requires the list's context to be
        // MainActivity. The result comes to onActivityRequestExternalAccess, which does nothing,
        // so the file stays until it is swiped again.
        if (recyclerView != null)
            ((MainActivity) recyclerView.getContext()).requestExternalAccess(this, deletePath);
    }

    @Override
    public void onDialogRequestCancel() {
    }

    @Override
    public void onActivityRequestExternalAccess(Context context, Uri uri, String selectedPath, boolean success) {
    }

    /**
     * Both item layouts must provide these four view ids.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView title;
        public TextView info;
        public ProgressBar progress;

        ViewHolder(View v) {
            super(v);
            image = (ImageView) v.findViewById(R.id.imageFile);
            title = (TextView) v.findViewById(R.id.textFilename);
            info = (TextView) v.findViewById(R.id.textInfo);
            progress = (ProgressBar) v.findViewById(R.id.progressLoading);
        }
    }

    /**
     * 存在チェック
     */
    public static void sweep(Context context) {
        Uri uri;
        uri = MediaStore.Files.getContentUri("external");
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(uri, PROJECTION2
                , "("+MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                        + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                        + ")", null
                , MediaStore.Files.FileColumns.DATE_ADDED + " DESC," + MediaStore.Files.FileColumns.DISPLAY_NAME + " DESC");
        if (cur == null)
            return;

        if (cur.getCount() == 0) {
            cur.close();
            return;
        }

        cur.moveToFirst();
        String path;
        Uri targetUri;
        do {
            path = cur.getString(cur.getColumnIndex(MediaStore.Files.FileColumns.DATA));
            File file = new File(path);
            if (!file.exists()) {
                if (isTypeImage(cur))
                    targetUri = IMAGE_URI;
                else
                    targetUri = VIDEO_URI;
                cr.delete(targetUri, MediaStore.Files.FileColumns.DATA + " =?", new String[]{path});
            }
        } while (cur.moveToNext());
        cur.close();
    }

}
