/*
 * Shows a full-screen popup that previews a cartoon filter on a downscaled copy of one image and
 * saves the filtered result. The constructor decodes the image to display size, and pressing
 * update runs the Filter on a worker thread, which posts the result back to the view. Saving asks
 * for a name through DialogFileSave, then hands the paths, level and mode to CartoonServer, going
 * through the Storage Access Framework and a permission request when the target is on external
 * storage. Closing the popup aborts and joins the worker before the bitmaps are recycled and the
 * filter disposed.
 */
package jp.valmevia.cutoutcamera.popup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.provider.DocumentFile;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import jp.valmevia.cutoutcamera.AdTool;
import jp.valmevia.cutoutcamera.MainActivity;
import jp.valmevia.cutoutcamera.R;
import jp.valmevia.cutoutcamera.callback.ActivityCallback;
import jp.valmevia.cutoutcamera.camera.popup.PopupBase;
import jp.valmevia.cutoutcamera.camera.type.Size;
import jp.valmevia.cutoutcamera.camera.ui.ToggleStaticButton;
import jp.valmevia.cutoutcamera.camera.utility.ToolBox;
import jp.valmevia.cutoutcamera.dialog.DialogFileSave;
import jp.valmevia.cutoutcamera.dialog.DialogRequest;
import jp.valmevia.cutoutcamera.include.DEBUG;
import jp.valmevia.cutoutcamera.utility.CartoonServer;
import jp.valmevia.cutoutcamera.utility.SAFUtil;
import jp.valmevia.cutoutcamera.utility.Trap;
import jp.valmevia.cutoutcamera.wrapper.Filter;

/**
 * Acts as its own listener for the seek bar, buttons, mode toggle, save and request dialogs,
 * CartoonServer and activity results, and as the Runnable for the filter thread.
 */
public class PopupCartoonizer extends PopupBase implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, DialogFileSave.OnDialogListener, Runnable, ToggleStaticButton.OnToggleStaticListener, CartoonServer.Callback, ActivityCallback, DialogRequest.OnDialogRequest {
    private Filter filter = new Filter();
    /**
     * Upper bound of the seek bar; cartoonLevel ranges from 0 to 200 and starts at 0.
     */
    private static final int LEVEL_MAX = 200;
    private int cartoonLevel;
    /**
     * Mode passed to the filter and to CartoonServer; flipped by the mode toggle.
     */
    private boolean portrait = true;
    /**
     * Save path chosen in the file dialog, kept so that the permission flow can retry the save
     * with it.
     */
    private String filePath;

    /**
     * Display-sized decode of the source with width at least height; it is never filtered
     * directly, because each update starts from a copy.
     */
    private Bitmap bitmapOriginal;
    private Bitmap bitmapPreview;
    private Thread thread;
    private String pathOriginal;
    /**
     * True when the source was taller than wide and bitmapOriginal was turned -90 degrees; run
     * undoes that turn before filtering and redoes it for display.
     */
    private boolean rotate;
    /**
     * Root of the anchor's window, handed to CartoonServer when saving.
     */
    private View rootView;
    /**
     * Forwarded to CartoonServer; this popup passes itself separately to hear of completion or
     * failure.
     */
    private CartoonServer.Callback callback;

    public PopupCartoonizer(View anchor, String pathOriginal, CartoonServer.Callback callback) {
        Context context = anchor.getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.popup_cartoonizer, null);

        this.pathOriginal = pathOriginal;
        this.rootView = anchor.getRootView();
        this.callback = callback;
        int dw = context.getResources().getDisplayMetrics().widthPixels;
        int dh = context.getResources().getDisplayMetrics().heightPixels;
        // Decoding is sized to the screen so the preview stays small; CartoonServer receives the
        // full image path for the save.
        bitmapOriginal = loadBitmap(getSize(pathOriginal), dw, dh);

        // When the image cannot be decoded, no popup window is built or shown.
        if (bitmapOriginal != null) {
            // The preview is a separate mutable copy, so the original stays untouched for later
            // updates.
            bitmapPreview = bitmapOriginal.copy(Bitmap.Config.ARGB_8888, true);

            ImageView imagePreview = (ImageView) view.findViewById(R.id.imagePreview);
            imagePreview.setImageBitmap(bitmapPreview);

            cartoonLevel = 0;
            SeekBar seekCartoonLevel = (SeekBar) view.findViewById(R.id.seekCartoonLevel);
            seekCartoonLevel.setMax(LEVEL_MAX);
            seekCartoonLevel.setProgress(cartoonLevel);
            seekCartoonLevel.setOnSeekBarChangeListener(this);
            TextView textCartoonLevel = (TextView) view.findViewById(R.id.textCartoonLevel);
            textCartoonLevel.setText("" + cartoonLevel);

            View buttonUpdate = view.findViewById(R.id.buttonUpdate);
            buttonUpdate.setOnClickListener(this);

            View buttonSave = view.findViewById(R.id.buttonSave);
            buttonSave.setOnClickListener(this);

            ToggleStaticButton buttonToggle = (ToggleStaticButton) view.findViewById(R.id.buttonCartoonMode);
            buttonToggle.setOnToggleListener(this);

            popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            popup.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            popup.setOutsideTouchable(true);
            popup.setOnDismissListener(this);
            popup.setFocusable(true);
            popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
            AdTool.load(view);

            // On API 19 with a source on external storage, an error toast appears at once;
            // prepareSave also refuses to save in that case.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                if (SAFUtil.isExternalStorage(pathOriginal)) {
                    ToolBox.errorToast(context, R.string.kitkat_sd_save_impossible);
                }
            }
        }
    }

    @Override
    public void onDismiss() {
        if (popup != null) {
            View view = popup.getContentView();
            ImageView imagePreview = (ImageView) view.findViewById(R.id.imagePreview);
            // The image view is cleared before the bitmaps are recycled, so it never draws a
            // recycled bitmap.
            imagePreview.setImageBitmap(null);
        }
        // Abort, then join: the worker must stop touching the bitmaps and the filter before they
        // are recycled and disposed below.
        filter.abort();
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        thread = null;

        if (bitmapPreview != null) {
            bitmapPreview.recycle();
        }
        bitmapPreview = null;

        if (bitmapOriginal != null) {
            bitmapOriginal.recycle();
        }
        bitmapOriginal = null;

        filter.dispose();
        filter = null;
        rootView = null;
        callback = null;
        super.onDismiss();
    }

    /**
     * Sizes of zero or less mean the header could not be read, and null is returned. A portrait
     * source such as 3000x4000 is decoded and turned -90 degrees to landscape, and rotate records
     * that turn.
     */
    private Bitmap loadBitmap(Size size, int dw, int dh) {
        Bitmap bitmap = null;
        if (size.width > 0 && size.height > 0) {
            if (size.width >= size.height) {
                bitmap = decodeScaledBitmap(pathOriginal, dw, dh);
            } else {
                bitmap = decodeScaledBitmap(pathOriginal, dw, dh);
                bitmap = rotateBitmap(bitmap, -90);
                rotate = true;
            }
        }
        return bitmap;
    }

    private Size getSize(String path) {
        BitmapFactory.Options op = new BitmapFactory.Options();
        // Bounds-only decode: only outWidth and outHeight are filled, and no pixels are allocated.
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, op);
        return new Size(op.outWidth, op.outHeight);
    }

    private Bitmap decodeScaledBitmap(String path, int dw, int dh) {
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, op);

        int srcWidth = op.outWidth;
        int srcHeight = op.outHeight;

        int inSample;
        // On a landscape screen the sample factor compares source height with screen height;
        // otherwise it compares widths. Example: a 4000-wide source on a 1080x1920 screen gives
        // 4000/1080 = 3.7, rounded to 4, so the bitmap is about 1000 pixels wide; a factor of 0
        // for small sources acts like 1.
        if (dw > dh) {
            inSample = Math.round((float) srcHeight / (float) dh);
        } else {
            inSample = Math.round((float) srcWidth / (float) dw);
        }
        op.inSampleSize = inSample;
        op.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, op);
    }

    /**
     * Returns a new rotated bitmap and recycles the argument, so callers must replace their
     * reference with the result.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        bitmap.recycle();
        return rotated;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (popup != null) {
            // Only user drags change cartoonLevel; the new level takes effect at the next update
            // or save.
            if (fromUser) {
                cartoonLevel = progress;
                setText(progress);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void setText(int progress) {
        View view = popup.getContentView();
        TextView textCartoonLevel = (TextView) view.findViewById(R.id.textCartoonLevel);
        textCartoonLevel.setText("" + progress);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonUpdate:
                update();
                break;

            case R.id.buttonSave: {
                prepareSave();
                break;
            }
        }
    }

    @Override
    public void onClickToggleStatic(View v, int resourceId) {
        switch (v.getId()) {
            case R.id.buttonCartoonMode:
                switchMode(resourceId);
                break;
        }
    }

    private void switchMode(int resourceId) {
        if (popup != null) {
            TextView textCartoonMode = (TextView) popup.getContentView().findViewById(R.id.textCartoonMode);
            if (textCartoonMode != null) {
                switch (resourceId) {
                    case R.drawable.ic_landscape_24dp:
                        portrait = false;
                        textCartoonMode.setText(R.string.landscape);
                        break;

                    case R.drawable.ic_portrait_24dp:
                        portrait = true;
                        textCartoonMode.setText(R.string.portrait);
                        break;
                }
            }
        }
    }

    /**
     * Hides update and save while the filter runs, so no second run or save can start; any earlier
     * worker is joined before a new thread is started on run.
     */
    private void update() {
        if (popup != null) {
            View view = popup.getContentView();
            if (view != null) {
                View progress = view.findViewById(R.id.progress);
                progress.setVisibility(View.VISIBLE);
                View buttonUpdate = view.findViewById(R.id.buttonUpdate);
                buttonUpdate.setVisibility(View.INVISIBLE);
                View buttonSave = view.findViewById(R.id.buttonSave);
                buttonSave.setVisibility(View.INVISIBLE);
                if (thread != null) {
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                thread = new Thread(this);
                thread.start();
            }
        }
    }

    @Override
    public void run() {
        // Runs on the worker thread started by update.
        if (popup != null) {
            final View view = popup.getContentView();
            if (view != null) {
                // Each run starts from a fresh copy of the original so that levels don't stack,
                // and a rotated image is turned back 90 degrees so the filter sees the source
                // orientation.
                Bitmap preview = bitmapOriginal.copy(Bitmap.Config.ARGB_8888, true);
                if (rotate) {
                    preview = rotateBitmap(preview, 90);
                }
                bitmapPreview = preview;

                int width = preview.getWidth();
                int height = preview.getHeight();
                // Pixels are copied into an int buffer, handed to Filter.cartoon with the current
                // level and mode, and written back; a 1000x750 preview needs 750,000 ints.
                int[] buf = new int[width * height];
                preview.getPixels(buf, 0, width, 0, 0, width, height);
                DEBUG.time();
                filter.cartoon(buf, width, height, cartoonLevel, portrait);
                DEBUG.time("cutout");
                preview.setPixels(buf, 0, width, 0, 0, width, height);

                // View updates are posted to the UI thread, where the preview is turned back to
                // match bitmapOriginal's orientation before display, and the progress and buttons
                // are restored.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared here on the UI thread, where update and onDismiss read it, so that
                        // they have nothing to join once the worker is done.
                        thread = null;
                        if (popup != null) {
                            View view = popup.getContentView();
                            if (view != null) {
                                ImageView imagePreview = (ImageView) view.findViewById(R.id.imagePreview);
                                if (bitmapPreview != null) {
                                    if (rotate) {
                                        bitmapPreview = rotateBitmap(bitmapPreview, -90);
                                    }
                                    imagePreview.setImageBitmap(bitmapPreview);
                                }
                                view.findViewById(R.id.progress).setVisibility(View.GONE);
                                view.findViewById(R.id.buttonUpdate).setVisibility(View.VISIBLE);
                                view.findViewById(R.id.buttonSave).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        }
    }

    private void prepareSave() {
        if (popup != null) {
            View view = popup.getContentView();
            if (view != null) {
                // API 19 cannot save when the source is on external storage, so the save button is
                // hidden and an error is shown.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    if (SAFUtil.isExternalStorage(pathOriginal)) {
                        view.findViewById(R.id.buttonSave).setVisibility(View.INVISIBLE);
                        ToolBox.errorToast(view.getContext(), R.string.kitkat_sd_save_impossible);
                        return;
                    }
                }

                view.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                view.findViewById(R.id.buttonUpdate).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.buttonSave).setVisibility(View.INVISIBLE);

                // Default name: the original name without its last extension, plus _c and the
                // level, always saved as .jpg. Example: /x/IMG_1.png at level 120 becomes
                // directory /x, name IMG_1_c120, extension .jpg; a name without a dot is kept
                // whole.
                File saveFile = new File(pathOriginal);
                String extension = ".jpg";
                String file = saveFile.getName();
                String dir = saveFile.getParent();

                if (file.contains(".")) {
                    file = file.substring(0, file.lastIndexOf('.'));
                }

                String suffix = "_c" + cartoonLevel;
                file += suffix;

                // The dialog reports back through onDialogSaveFileSelect or onDialogSaveCancel.
                new DialogFileSave(view.getContext(), R.string.dialog_save_caption, dir, file, extension, this);
            }
        }
    }

    @Override
    public void onDialogSaveFileSelect(final String filePath) {
        View root = popup.getContentView();
        if (root != null) {
            // Stored so that the permission request and its result can reach the same path.
            this.filePath = filePath;
            // Targets outside external storage always save through CartoonServer with the plain
            // path; external targets use the Storage Access Framework, except on API 19, where
            // Trap is created instead.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                boolean secondary = isSecondaryStorage(filePath);
                if (secondary) {
                    new Trap();
                    onDialogSaveCancel();
                } else {
                    new CartoonServer(rootView, filePath, pathOriginal, cartoonLevel, portrait, this, callback);
                }
            } else {
                boolean secondary = isSecondaryStorage(filePath);
                if (secondary) {
                    Context context = root.getContext();
                    safSaveFile(context, filePath);
                } else {
                    new CartoonServer(rootView, filePath, pathOriginal, cartoonLevel, portrait, this, callback);
                }
            }
        }
    }

    /**
     * Restores the idle controls; also used after a completed or failed save and after a declined
     * permission dialog.
     */
    @Override
    public void onDialogSaveCancel() {
        if (popup != null) {
            View view = popup.getContentView();
            if (view != null) {
                view.findViewById(R.id.progress).setVisibility(View.GONE);
                view.findViewById(R.id.buttonUpdate).setVisibility(View.VISIBLE);
                view.findViewById(R.id.buttonSave).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCartoonServerComplete(Context context, String filePath) {
        onDialogSaveCancel();
    }

    @Override
    public void onCartoonServerFailed(Context context) {
        onDialogSaveCancel();
    }

    private boolean isSecondaryStorage(String filePath) {
        return SAFUtil.isExternalStorage(filePath);
    }

    /**
     * Creates the JPEG through SAFUtil and saves through its Uri; when no document could be
     * created, a DialogRequest asks the user to grant access and answers through
     * onDialogRequestDecide or onDialogRequestCancel.
     */
    private void safSaveFile(Context context, String filePath) {
        DocumentFile documentFile = SAFUtil.createJpegFile(context, filePath);
        if (documentFile != null) {
            new CartoonServer(rootView, documentFile.getUri(), this.filePath, pathOriginal, cartoonLevel, portrait, this, callback);
        } else {
            new DialogRequest(context, R.layout.dialog_reqest, R.color.colorPrimary, R.string.dialog_request_permission, filePath, R.string.dialog_sd_access_authority, this);
        }
    }

    @Override
    public void onDialogRequestDecide() {
        if (popup != null) {
            View view = popup.getContentView();
            if (view != null) {
                // Requires the popup's context to be MainActivity; the result returns through
                // onActivityRequestExternalAccess.
                MainActivity activity = (MainActivity) view.getContext();
                activity.requestExternalAccess(this, filePath);
            }
        }
    }

    @Override
    public void onDialogRequestCancel() {
        onDialogSaveCancel();
    }

    @Override
    public void onActivityRequestExternalAccess(final Context context, final Uri uri, final String filePath, boolean grant) {
        // A denial restores the controls; a grant retries the save with the path stored in
        // onDialogSaveFileSelect rather than the parameter.
        if (!grant) {
            onDialogSaveCancel();
            return;
        }
        safSaveFile(context, this.filePath);
    }

}
