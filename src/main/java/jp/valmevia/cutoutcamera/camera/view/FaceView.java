/*
 * Overlays green rectangles for detected faces on a transparent surface kept above other views.
 * The constructor registers the view with Camera1View as the face callback. Camera1 results arrive
 * in −1000..1000 coordinates and are scaled to the view, with the front camera mirrored; camera2
 * results are drawn as passed. drawFace clears the whole surface before each draw.
 */
package jp.valmevia.cutoutcamera.camera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import jp.valmevia.cutoutcamera.camera.callback.FaceCallback;

public class FaceView extends SurfaceView implements SurfaceHolder.Callback, FaceCallback {

    private Paint pen = new Paint();

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pen.setColor(Color.GREEN);
        pen.setStyle(Paint.Style.STROKE);
        pen.setAntiAlias(true);
        pen.setStrokeWidth(1.0f);
        // The translucent format and top Z order let the preview beneath show through the cleared
        // areas.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);   //透過
        setZOrderOnTop(true);
        Camera1View.setFaceCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    private void drawFace(Rect[] faces) {
        // lockCanvas returns null when the surface is not ready, and that update is skipped.
        Canvas canvas = getHolder().lockCanvas();
        if (null != canvas) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            for (Rect face : faces) {
                canvas.drawRect(face, pen);
            }

            getHolder().unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public void onFaceDetection1(Camera.Face[] faces, boolean isBackCamera) {
        int w = getWidth();
        int h = getHeight();

        // A null array draws nothing and leaves the previous rectangles on screen; an empty array
        // clears them.
        if (null != faces) {
            Rect[] objects = new Rect[faces.length];
            int n = 0;
            for (Camera.Face face : faces) {
                //-1000～1000の座標をビューの座標に変換する
                Rect rect0 = new Rect(face.rect);
                // Shifting by 1000 gives 0..2000, and multiplying before dividing keeps integer
                // precision. For example, left −500 on a 1080-wide view becomes 500 × 1080 / 2000
                // = 270, or 1080 − 270 = 810 for the front camera.
                rect0.offset(1000, 1000);
                if (isBackCamera) {
                    rect0.left = rect0.left * w / 2000;
                    rect0.top = rect0.top * h / 2000;
                    rect0.right = rect0.right * w / 2000;
                    rect0.bottom = rect0.bottom * h / 2000;
                }
                else {
                    //フロントカメラは左右反転
                    rect0.left = w - (rect0.left * w / 2000);
                    rect0.top = rect0.top * h / 2000;
                    rect0.right = w - (rect0.right * w / 2000);
                    rect0.bottom = rect0.bottom * h / 2000;
                }
                objects[n++] = new Rect(rect0);
            }
            drawFace(objects);
        }
    }

    /**
     * Rectangles are drawn without conversion, so they must already be in view coordinates.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onFaceDetection2(Rect[] faces, boolean isBackCamera) {
        drawFace(faces);
    }

}
