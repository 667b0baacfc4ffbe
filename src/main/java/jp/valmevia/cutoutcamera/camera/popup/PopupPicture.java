/*
 * Shows a saved picture full screen on a black background. The image is scaled down to about the
 * display size and turned to landscape when it is taller than wide. Tapping the image toggles a
 * SlideLayout tool panel, and the share button sends the file with an ACTION_SEND intent. The
 * window is created and shown only when the file's size can be read and the image decodes;
 * otherwise popup stays null and nothing appears. Dismissal clears the image view's bitmap before
 * the base handling runs.
 */
package jp.valmevia.cutoutcamera.camera.popup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.valmevia.cutoutcamera.R;
import jp.valmevia.cutoutcamera.camera.type.Size;
import jp.valmevia.cutoutcamera.camera.view.SlideLayout;

/**
 * 保存ポップアップ
 */
public class PopupPicture extends PopupBase implements View.OnClickListener {
    /** ファイルパス */
    private String filePath;

    /**
     * コンストラクタ
     * @param anchor 画面
     * @param path ファイルパス
     */
    public PopupPicture(View anchor, String path) {
        Context c = anchor.getContext();
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.camera_popup_picture, null);
        ImageView iv = (ImageView)v.findViewById(R.id.imagePicture);

        int dw = c.getResources().getDisplayMetrics().widthPixels;
        int dh = c.getResources().getDisplayMetrics().heightPixels;
        {
            Size s = getSize(path);
            // Bounds are read first without decoding pixels. A file whose width or height is not
            // positive is skipped, and no window is created.
            if(s.width > 0 && s.height > 0) {
                Bitmap b = decodeScaledBitmap(path, dw, dh);
                if(b != null) {
                    // 縦長の場合は-90を行い、横向きにする
                    if(s.height > s.width) {
                        b = rotateBitmap(b);
                    }
                    iv.setImageBitmap(b);
                    iv.setOnClickListener(this);
                    // filePath is set only on this path, and share depends on it.
                    filePath = path;
                    TextView t = (TextView)v.findViewById(R.id.textPath);
                    t.setText(path);
                    v.findViewById(R.id.buttonShare).setOnClickListener(this);

                    PopupWindow w = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    popup = w;
                    w.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
                    w.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
                    w.setOutsideTouchable(true);
                    w.setOnDismissListener(this);
                    w.setFocusable(true);
                    w.showAtLocation(anchor, Gravity.CENTER, 0, 0);
                }
            }
        }
    }

    @Override
    public void onDismiss() {
        // 画像消去
        if(popup != null) {
            ((ImageView) popup.getContentView().findViewById(R.id.imagePicture)).setImageBitmap(null);
        }
        super.onDismiss();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imagePicture:
                tool();
                break;
            case R.id.buttonShare:
                share();
                break;
        }
    }

    /**
     * 設定パネルの開閉
     */
    private void tool() {
        if(popup != null) {
            SlideLayout layout = (SlideLayout) popup.getContentView().findViewById(R.id.layoutTool);
            layout.toggle();
        }
    }

    /**
     * 共有
     */
    private void share() {
        if(popup != null) {
            View v = popup.getContentView();
            Context c = v.getContext();
            File file = new File(filePath);
            String name = file.getName();
            String ext = MimeTypeMap.getFileExtensionFromUrl(name);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The picture is first copied into the cache directory, under its own name, so that
            // the URI below names a file that holds it.
            try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(new File(c.getCacheDir(), name))) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            // The shared URI points to a file with the same name in the app's cache directory,
            // served by the FileProvider whose authority is the package name plus ".fileprovider".
            // The MIME type comes from the name's extension.
            Uri uri = FileProvider.getUriForFile(c, c.getPackageName() + ".fileprovider", new File(c.getCacheDir(), file.getName()));
            // These grants let the receiving app open the URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setType(mime);
            intent.setDataAndType(uri, mime);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            c.startActivity(intent);
        }
    }

    /**
     * 画像サイズ取得
     */
    private Size getSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Only the bounds are decoded here, so no pixel memory is allocated.
        BitmapFactory.decodeFile(path, options);
        return new Size(options.outWidth, options.outHeight);
    }

    /**
     * リサンプリングbitmap取得
     */
    private Bitmap decodeScaledBitmap(String path, int width, int height) {
        // 寸法
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // サイズ
        int w = options.outWidth;
        int h = options.outHeight;

        // 間引き率
        int sampleSize;
        // The image is sampled along the display's shorter side. For a 4000×3000 image on a
        // 1080×1920 display, 4000 / 1080 rounds to 4. A result of 0 or 1 decodes at full size.
        if(width > height) {
            // 横
            sampleSize = Math.round((float)h/(float)height);
        } else {
            // 縦
            sampleSize = Math.round((float)w/(float)width);
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;

        // 読み込み
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 画像回転
     */
    private Bitmap rotateBitmap(Bitmap b) {
        Matrix m = new Matrix();
        m.postRotate(-90);
        Bitmap bitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, false);
        // The source is recycled, so the caller must use only the returned bitmap.
        b.recycle();
        return bitmap;
    }
}
