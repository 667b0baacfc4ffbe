/*
 * Keeps a popup's content turned to match how the device is held, combining the degree from
 * DetectOrientation with the screen's configured orientation. Subclasses call initOrientation
 * after showing the window; it applies the current degree and registers for changes, and onDismiss
 * unregisters. Each degree maps to either an upright layout or a quarter-turned one, and the
 * window is resized to the rotated bounds.
 */
package jp.valmevia.cutoutcamera.camera.popup;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import jp.valmevia.cutoutcamera.camera.utility.DetectOrientation;

/**
 * 向き変更可能なポップアップ
 */
public class PopupOrientation extends PopupBase implements DetectOrientation.DetectOrientationListener {
    protected void initOrientation(View v) {
        orientation(v, DetectOrientation.getOrientation());
        DetectOrientation.addListener(this);
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        DetectOrientation.removeListener(this);
    }

    /**
     * 縦に表示
     */
    protected void forceVertical(View v, int degree) {
        v.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));
        int w = v.getMeasuredWidth();
        int h = v.getMeasuredHeight();

        // Popupの中央を合わせる
        float offset = (w / 2.0f) - (h / 2.0f);

        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.width = w;
        lp.height = h;
        v.setLayoutParams(lp);
        v.setRotation(degree);
        v.setTranslationX(- offset);
        v.setTranslationY(+ offset);
        popup.update(h, w);
    }

    /**
     * 横に表示
     */
    protected void forceHorizontal(View v, int degree) {
        v.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int w = v.getMeasuredWidth();
        int h = v.getMeasuredHeight();
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.width = w;
        lp.height = h;
        v.setLayoutParams(lp);
        v.setRotation(degree);
        v.setTranslationX(0.0f); // 縦表示時の移動量を戻す
        v.setTranslationY(0.0f);
        popup.update(w, h);
    }

    /**
     * 向きによるレイアウトの自動変更
     */
    protected void orientation(View v, int degree) {
        Configuration configuration = v.getContext().getResources().getConfiguration();

        // Portrait and landscape configurations differ by a quarter turn, so the same degree maps
        // to different rotations in the two helpers. Degrees other than 0, 90, 180 and 270 leave
        // the layout unchanged.
        if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientationPortrait(v, degree);
        } else {
            orientationLandscape(v, degree);
        }
    }

    /**
     * 向きの最適化（縦画面）
     */
    private void orientationPortrait(View v, int degree) {
        if(degree == 0) {
            forceHorizontal(v, 0);
        } else if(degree == 90) {
            forceVertical(v, - 90);
        } else if(degree == 180) {
            forceHorizontal(v, 180);
        } else if(degree == 270) {
            forceVertical(v, 90);
        }
    }

    /**
     * 向きの最適化（横画面）
     */
    private void orientationLandscape(View v, int degree) {
        if(degree == 270) {
            forceHorizontal(v, 0);
        } else if(degree == 0) {
            forceVertical(v, - 90);
        } else if(degree == 90) {
            forceHorizontal(v, 180);
        } else if(degree == 180) {
            forceVertical(v, 90);
        }
    }

    @Override
    public void onDetectOrientation(int degree) {
        if(popup != null) {
            orientation(popup.getContentView(), degree);
        }
    }

    @Override
    public void onDetectOrientationConfiguration(int degree) {
    }
}
