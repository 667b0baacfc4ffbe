/*
 * Shows a full-screen popup that previews the photo at the given path, cartoonizes it in a
 * background thread at the level chosen on a 0–200 slider, and saves the result as a watermarked
 * JPEG. Update copies the original, runs the filter over its pixel array, and posts the new
 * preview and restored controls back to the UI thread. Save proposes a file name through a save
 * dialog. The chosen path is written directly, or through the Storage Access Framework when it
 * lies on secondary storage, which may first ask the activity for access. Every success, failure
 * or cancel ends in onDialogSaveCancel, which brings the buttons back. Dismissal stops the worker
 * before the bitmaps are recycled.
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
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jp.valmevia.cutoutcamera.AdTool;
import jp.valmevia.cutoutcamera.MainActivity;
import jp.valmevia.cutoutcamera.R;
import jp.valmevia.cutoutcamera.callback.ActivityCallback;
import jp.valmevia.cutoutcamera.camera.popup.PopupBase;
import jp.valmevia.cutoutcamera.camera.ui.ToggleStaticButton;
import jp.valmevia.cutoutcamera.camera.utility.ToolBox;
import jp.valmevia.cutoutcamera.dialog.DialogFileSave;
import jp.valmevia.cutoutcamera.dialog.DialogRequest;
import jp.valmevia.cutoutcamera.utility.CartoonServer;
import jp.valmevia.cutoutcamera.utility.SAFUtil;
import jp.valmevia.cutoutcamera.utility.Trap;
import jp.valmevia.cutoutcamera.utility.Watermark;
import jp.valmevia.cutoutcamera.wrapper.Filter;

public class PopupCartoonizer2 extends PopupBase
                                          implements SeekBar.OnSeekBarChangeListener,
                                                     View.OnClickListener,
                                                     DialogFileSave.OnDialogListener,
                                                     Runnable,
                                                     ToggleStaticButton.OnToggleStaticListener,
                                                     CartoonServer.Callback,
                                                     ActivityCallback,
                                                     DialogRequest.OnDialogRequest
{
  /**
   * Upper bound of the slider, so cartoonLevel ranges over 0..200.
   */
  private static final int LEVEL_MAX = 200;

  private View rootView;
  private Bitmap bitmapOriginal;
  private Bitmap bitmapCartoon;
  private int cartoonLevel;
  /**
   * Level of the last finished run, or -1 before any run; prepareSave refuses to save while it is
   * -1, and the saved name carries it.
   */
  private int processLevel = -1;
  /**
   * Does the pixel work; onDismiss aborts it so a running job can end, then disposes it and sets
   * it to null.
   */
  private Filter filter = new Filter();
  /**
   * Worker started by update; it is cleared by the UI-thread post at the end of run, and joined by
   * update and onDismiss.
   */
  private Thread thread;
  /**
   * Mode flag handed to the filter, set by the portrait/landscape toggle.
   */
  private boolean portrait = true;
  private String pathOriginal;
  private CartoonServer.Callback callback;
  /**
   * Save path chosen in the dialog, kept so the save can be retried after the activity grants
   * storage access.
   */
  private String filePath;
  private boolean rotate;
  /** True once bitmapCartoon carries the watermark, so a second save does not draw it again. */
  private boolean watermarked;

  //----------------------------------------
  public PopupCartoonizer2(View v, String path, final CartoonServer.Callback cb)
  {
    final Context context = v.getContext();
    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View layout = inflater.inflate(R.layout.popup_cartoonizer, null);

    pathOriginal = path;
    rootView = v.getRootView();
    callback = cb;

    int displayWidth = context.getResources().getDisplayMetrics().widthPixels;
    int displayHeight = context.getResources().getDisplayMetrics().heightPixels;

    bitmapOriginal = BitmapFactory.decodeFile(pathOriginal);
    // With an undecodable path the constructor stops here, so no popup is shown and none of the
    // listeners are set.
    if (bitmapOriginal == null) return;

    ImageView imageView = (ImageView)layout.findViewById(R.id.imagePreview);
    Bitmap bitmap = previewBitmap(bitmapOriginal, displayWidth, displayHeight);
    imageView.setImageBitmap(bitmap);

    // Setting the slider in code reports fromUser as false, so onProgressChanged leaves this value
    // alone.
    cartoonLevel = 0;
    SeekBar seekBar = (SeekBar)layout.findViewById(R.id.seekCartoonLevel);
    seekBar.setMax(LEVEL_MAX);
    seekBar.setProgress(cartoonLevel);
    seekBar.setOnSeekBarChangeListener(this);

    TextView textView = (TextView)layout.findViewById(R.id.textCartoonLevel);
    textView.setText("" + cartoonLevel);

    layout.findViewById(R.id.buttonUpdate).setOnClickListener(this);
    layout.findViewById(R.id.buttonSave).setOnClickListener(this);

    ToggleStaticButton tb = (ToggleStaticButton)layout.findViewById(R.id.buttonCartoonMode);
    tb.setOnToggleListener(this);

    // Save stays hidden until a cartoon run has finished and shown its buttons.
    layout.findViewById(R.id.buttonSave).setVisibility(View.INVISIBLE);

    popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    popup.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
    popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
    popup.setOutsideTouchable(true);
    popup.setOnDismissListener(this);
    popup.setFocusable(true);
    popup.showAtLocation(v, Gravity.CENTER, 0, 0);

    AdTool.load(layout);

    // On KitKat, a photo on external storage is flagged at once; prepareSave refuses the same case
    // later.
    if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && SAFUtil.isExternalStorage(path)){
      ToolBox.errorToast(context, R.string.kitkat_sd_save_impossible);
    }
  }

  //----------------------------------------
  @Override
  public void onDismiss()
  {
    // The preview is detached first so the view never draws a bitmap that is recycled below.
    if (popup != null) {
      ImageView imageView = (ImageView) popup.getContentView().findViewById(R.id.imagePreview);
      imageView.setImageBitmap(null);
    }

    // Aborting before joining lets a running cartoon job return early, so the worker is finished
    // before bitmapCartoon is recycled under it.
    filter.abort();
    if (thread != null) { try { thread.join(); } catch (InterruptedException e) { e.printStackTrace(); }}
    thread = null;

    if (bitmapCartoon != null) bitmapCartoon.recycle();
    bitmapCartoon = null;

    if (bitmapOriginal != null) bitmapOriginal.recycle();
    bitmapOriginal = null;

    // The filter is disposed only after the worker has ended, so run can no longer reach it.
    filter.dispose();
    filter = null;

    rootView = null;
    callback = null;

    super.onDismiss();
  }

  //----------------------------------------
  private Bitmap previewBitmap(Bitmap bitmap, int dw, int dh)
  {
    int source_w = bitmap.getWidth();
    int source_h = bitmap.getHeight();

    int w, h;
    // The larger display side is filled and the other side follows the source ratio, truncated by
    // integer division. For example, a 4000x3000 source on a 1080x1920 display gives h = 1920 and
    // w = 1920*4000/3000 = 2560.
    if (dw > dh){
      w = dw;
      h = (w * source_h)/ source_w;
    }else{
      h = dh;
      w = (h * source_w)/ source_h;
    }

    Bitmap resized = Bitmap.createScaledBitmap(bitmap, w, h, true);

    // A taller-than-wide source is turned by -90 degrees, so a 3000x4000 source shown at 1920x2560
    // ends up 2560x1920.
    if (source_h > source_w){
      // rotateBitmap recycles its input, so only the rotated copy survives; scaling to the same
      // size returns the source itself, which is copied first so that it is not recycled.
      if (resized == bitmap) resized = bitmap.copy(Bitmap.Config.ARGB_8888, false);
      resized = rotateBitmap(resized, -90);
    }

    return resized;
  }

  //----------------------------------------
  private Bitmap rotateBitmap(Bitmap bitmap, int degree)
  {
    Matrix matrix = new Matrix();
    matrix.postRotate(degree);

    Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    // The input is recycled, so callers must not use the bitmap they passed in.
    bitmap.recycle();
    return rotated;
  }

  //----------------------------------------
  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    if (popup == null) return;

    // Only drags by the user change the level that the next run uses, and the label follows the
    // level.
    if (fromUser) {
      cartoonLevel = progress;
      setText(progress);
    }
  }

  //----------------------------------------
  @Override
  public void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  //----------------------------------------
  @Override
  public void onStopTrackingTouch(SeekBar seekBar)
  {
  }

  //----------------------------------------
  private void setText(int progress)
  {
    TextView textView = (TextView)popup.getContentView().findViewById(R.id.textCartoonLevel);
    textView.setText("" + progress);
  }

  //----------------------------------------
  @Override
  public void onClick(View v)
  {
    switch (v.getId()){
      case R.id.buttonUpdate:
        update();
        break;

      case R.id.buttonSave:
        prepareSave();
        break;
    }
  }

  //----------------------------------------
  @Override
  public void onClickToggleStatic(View v, int res)
  {
    switch (v.getId()) {
      case R.id.buttonCartoonMode:
        switchMode(res);
        break;
    }
  }

  //----------------------------------------
  private void switchMode(int res)
  {
    if (popup == null) return;

    TextView textView = (TextView)popup.getContentView().findViewById(R.id.textCartoonMode);
    if (textView == null) return;

    // The toggle reports the icon it now shows; any other resource leaves the mode unchanged.
    switch (res){
      case R.drawable.ic_portrait_24dp:
        portrait = true;
        textView.setText(R.string.portrait);
        break;

      case R.drawable.ic_landscape_24dp:
        portrait = false;
        textView.setText(R.string.landscape);
        break;
    }
  }

  //----------------------------------------
  private void update()
  {
    if (popup == null) return;
    View view = popup.getContentView();
    if (view == null) return;

    view.findViewById(R.id.progress).setVisibility(View.VISIBLE);
    view.findViewById(R.id.buttonUpdate).setVisibility(View.INVISIBLE);
    view.findViewById(R.id.buttonSave).setVisibility(View.INVISIBLE);

    // A previous worker is waited for on the UI thread, so two runs never share bitmapCartoon.
    if (thread != null) { try { thread.join(); } catch (InterruptedException e) { e.printStackTrace(); }}

    thread = new Thread(this);
    thread.start();
  }

  //----------------------------------------
  public void run()
  {
    if (popup == null) return;
    final View view = popup.getContentView();
    if (view == null) return;

    // The previous result is recycled before it is replaced; watermarked is reset for the fresh
    // copy.
    if (bitmapCartoon != null) bitmapCartoon.recycle();

    // A mutable ARGB_8888 copy keeps the original untouched, so every run starts again from the
    // photo rather than from the last cartoon.
    bitmapCartoon = bitmapOriginal.copy(Bitmap.Config.ARGB_8888, true);
    watermarked = false;

    int[] pixels;
    int width = bitmapCartoon.getWidth();
    int height = bitmapCartoon.getHeight();
    pixels = new int[width * height];
    // The pixels are read into one int per pixel, width*height in all, with a row stride equal to
    // the width.
    bitmapCartoon.getPixels(pixels, 0, width, 0, 0, width, height);

    // The filter rewrites the array in place, using the level and the mode read at this moment.
    filter.cartoon(pixels, width, height, cartoonLevel, portrait);

    bitmapCartoon.setPixels(pixels, 0, width, 0, 0, width, height);

    // The level actually rendered is recorded, so a slider moved after Update does not change the
    // saved name.
    processLevel = cartoonLevel;

    // View changes must run on the UI thread, so the result is posted to it.
    view.post(new Runnable() {
      @Override
      public void run() {
        // Cleared here on the UI thread, where update and onDismiss read it, once the worker is done.
        thread = null;
        if (popup == null) return;
        View view = popup.getContentView();
        if (view == null) return;

        if (bitmapCartoon != null) {
          ImageView imageView = (ImageView) view.findViewById(R.id.imagePreview);
          // The preview is fitted to the image view's current size instead of the display size
          // used in the constructor.
          imageView.setImageBitmap(previewBitmap(bitmapCartoon, imageView.getWidth(), imageView.getHeight()));
        }

        view.findViewById(R.id.progress).setVisibility(View.GONE);
        view.findViewById(R.id.buttonUpdate).setVisibility(View.VISIBLE);
        view.findViewById(R.id.buttonSave).setVisibility(View.VISIBLE);
      }
    });
  }

  //----------------------------------------
  private void prepareSave()
  {
    // Nothing is saved before the first cartoon run has finished.
    if (processLevel == -1) return;
    if (popup == null) return;
    View view = popup.getContentView();
    if (view == null) return;

    // On KitKat, a save beside an external-storage original is refused and Save stays hidden.
    if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && SAFUtil.isExternalStorage(pathOriginal)){
      view.findViewById(R.id.buttonSave).setVisibility(View.INVISIBLE);
      ToolBox.errorToast(view.getContext(), R.string.kitkat_sd_save_impossible);

    } else {
      view.findViewById(R.id.progress).setVisibility(View.VISIBLE);
      view.findViewById(R.id.buttonUpdate).setVisibility(View.INVISIBLE);
      view.findViewById(R.id.buttonSave).setVisibility(View.INVISIBLE);

      File f = new File(pathOriginal);
      String ext = ".jpg";
      String name = f.getName();
      String dir = f.getParent();
      // For example, "/sdcard/DCIM/IMG_01.jpg" at level 35 proposes "IMG_01_c35" plus ".jpg" in
      // "/sdcard/DCIM". Only the last extension is cut, so "a.b.jpg" gives "a.b".
      if (name.contains(".")) name = name.substring(0, name.lastIndexOf('.'));
      name = name + "_c" + processLevel;

      new DialogFileSave(view.getContext(), R.string.dialog_save_caption, dir, name, ext, this);
    }
  }

  //----------------------------------------
  @Override
  public void onDialogSaveFileSelect(String path)
  {
    View view = popup.getContentView();
    if (view == null) return;

    filePath = path;

    // On KitKat, a secondary-storage path is not written; the controls are restored instead.
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
      if (isSecondaryStorage(path)) {
        new Trap();
        onDialogSaveCancel();
      } else {
        save(path);
      }

    } else {
      if (isSecondaryStorage(path)){
        // Elsewhere, secondary storage is written through a document URI rather than a plain file.
        safSavePrepare(view.getContext(), path);
      } else {
        save(path);
      }
    }
  }

  //----------------------------------------
  @Override
  public void onDialogSaveCancel()
  {
    // This is the shared end step after cancel, failure, success and server callbacks: it hides
    // the spinner and shows both buttons again.
    if (popup == null) return;
    View view = popup.getContentView();
    if (view == null) return;

    view.findViewById(R.id.progress).setVisibility(View.GONE);
    view.findViewById(R.id.buttonUpdate).setVisibility(View.VISIBLE);
    view.findViewById(R.id.buttonSave).setVisibility(View.VISIBLE);
  }

  //----------------------------------------
  @Override
  public void onCartoonServerComplete(Context context, String path)
  {
    onDialogSaveCancel();
  }

  //----------------------------------------
  @Override
  public void onCartoonServerFailed(Context context)
  {
    onDialogSaveCancel();
  }

  //----------------------------------------
  private boolean isSecondaryStorage(String path)
  {
    return SAFUtil.isExternalStorage(path);
  }

  //----------------------------------------
  private void save(String path)
  {
    if (popup == null) return;
    View view = popup.getContentView();
    if (view == null) return;

    // The JPEG is written from the full-resolution cartoon, not from the scaled preview.
    Bitmap bitmap = bitmapCartoon;

    // The watermark is drawn into bitmapCartoon itself, once per run.
    if (!watermarked) Watermark.add(view.getContext(), bitmap);
    watermarked = true;

    try {
      FileOutputStream fos = new FileOutputStream(new File(path));
      boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
      fos.close();
      // A JPEG that is not written (a full disk) fails like a write error.
      if (!written) throw new IOException("JPEG not written");

    } catch (Exception e) {
      e.printStackTrace();
      // If writing fails, the user is told and the buttons come back.
      Toast.makeText(view.getContext(), R.string.save_failed, Toast.LENGTH_SHORT).show();
      onDialogSaveCancel();
      return;
    }

    // Only after a successful write is the file registered with the gallery, a toast shown and the
    // owner's callback told.
    CartoonServer.registerGallery(view.getContext(), path);

    Context context = view.getContext();
    String caption = context.getString(R.string.saved_file);
    Toast.makeText(context, caption + "\n" + path, Toast.LENGTH_SHORT).show();

    onDialogSaveCancel();

    if (callback != null) callback.onCartoonServerComplete(view.getContext(), path);
  }

  //----------------------------------------
  private void safSavePrepare(Context context, String path)
  {
    // The helper returns null when no document can be created at the path; that case asks the user
    // for access.
    DocumentFile file = SAFUtil.createJpegFile(context, path);

    if (file != null) {
      safSave(context, file.getUri(), path);

    } else {
      // Deciding in this dialog leads to onDialogRequestDecide and cancelling it leads to
      // onDialogRequestCancel.
      new DialogRequest(context, R.layout.dialog_reqest, R.color.colorPrimary, R.string.dialog_request_permission, path, R.string.dialog_sd_access_authority, this);
    }
  }

  //----------------------------------------
  private void safSave(Context context, Uri uri, String path)
  {
    if (popup == null) return;
    View view = popup.getContentView();
    if (view == null) return;

    Bitmap bitmap = bitmapCartoon;

    if (!watermarked) Watermark.add(view.getContext(), bitmap);
    watermarked = true;

    try {
      OutputStream fos = context.getContentResolver().openOutputStream(uri);
      // Same write, watermark rule and failure handling as save, but through the content
      // resolver's stream for the granted URI.
      boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
      fos.close();
      // A JPEG that is not written (a full disk) fails like a write error.
      if (!written) throw new IOException("JPEG not written");

    } catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(context, R.string.save_failed, Toast.LENGTH_SHORT).show();
      onDialogSaveCancel();
      return;
    }

    CartoonServer.registerGallery(view.getContext(), path);

    String caption = context.getString(R.string.saved_file);
    Toast.makeText(context, caption + "\n" + path, Toast.LENGTH_SHORT).show();

    onDialogSaveCancel();

    if (callback != null) callback.onCartoonServerComplete(view.getContext(), path);
  }

  //----------------------------------------
  @Override
  public void onDialogRequestDecide()
  {
    // Access is requested from the hosting MainActivity, which answers through
    // onActivityRequestExternalAccess.
    if (popup == null) return;
    View view = popup.getContentView();
    if (view == null) return;

    ((MainActivity)view.getContext()).requestExternalAccess(this, filePath);
  }

  //----------------------------------------
  @Override
  public void onDialogRequestCancel()
  {
    onDialogSaveCancel();
  }

  //----------------------------------------
  @Override
  public void onActivityRequestExternalAccess(Context context, Uri uri, String path, boolean grant)
  {
    // Retries the SAF save only when access was granted; a denial restores the controls.
    if (!grant) { onDialogSaveCancel(); return; }
    // The retry uses the stored filePath, not the uri or path passed in, and goes through
    // safSavePrepare again, so missing access asks once more.
    safSavePrepare(context, filePath);
  }
}
