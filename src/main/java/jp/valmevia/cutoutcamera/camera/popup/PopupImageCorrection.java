/*
 * Shows a centered camera-settings popup and reports every change through ImageCorrectionCallback.
 * It has seek bars for ISO, shutter speed and exposure, text buttons for white balance and scene
 * mode, and two lock toggles. The caller passes value lists whose first entry is the current
 * value. update strips that entry from the ISO, shutter and exposure lists and uses the rest as
 * seek positions, and onProgressChanged maps a position back into the same list. The white balance
 * and scene lists keep their head, and a button tap opens a PopupTable whose choice comes back
 * through onTableClick. Dismissal closes any open table, tells the callback once and drops it.
 */
package jp.valmevia.cutoutcamera.camera.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.DrawableRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.valmevia.cutoutcamera.R;
import jp.valmevia.cutoutcamera.camera.callback.InterfaceTableClick;
import jp.valmevia.cutoutcamera.camera.ui.ToggleDynamicButton;
import jp.valmevia.cutoutcamera.camera.utility.AppDictionary;
import jp.valmevia.cutoutcamera.camera.view.GaugeView;

/**
 * 画像補正ポップアップ
 */
public class PopupImageCorrection extends PopupOrientation implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, ToggleDynamicButton.OnToggleDynamicListener, InterfaceTableClick {
    /** 画像補正のコールバック */
    public interface ImageCorrectionCallback {
        /**
         * ISO感度調整
         */
        public void onImageIso(String value);

        /**
         * シャッター速度調整
         */
        void onImageShutterSpeed(long value);

        /**
         * 露出補正調整
         */
        void onImageExposure(float value);

        /**
         * ホワイトバランス変更
         */
        void onImageWhiteBalance(String value);

        /**
         * シーン変更
         */
        void onImageSceneMode(String value);

        /**
         * 自動露出ロック
         */
        void onImageAutoExposureLock(boolean lock);

        /**
         * 自動ホワイトバランスロック
         */
        void onImageAutoWhiteBalanceLock(boolean lock);


        /**
         * ポップアップ消滅
         */
        void onImageCorrectionDismiss();
    }

    /** テーブル */
    private PopupTable popupTable;
    /** ISO感度 */
    private List<String> iso;
    /** シャッター速度 */
    private List<Long> shutterSpeed;
    /** 露出補正 */
    private List<Float> exposure;
    /** ホワイトバランス */
    private List<String> whiteBalance;
    /** シーン */
    private List<String> sceneMode;
    /** コールバック */
    private ImageCorrectionCallback callback;

    /**
     * コンストラクタ
     */
    public PopupImageCorrection(List<String> iso, List<Long> shutterSpeed, List<Float> exposure, List<String> whiteBalance, List<String> sceneMode, boolean autoExposureLockingSupport, boolean isAutoExposureLock, boolean autoWhiteBalanceLockingSupport, boolean isAutoWhiteBalanceLock, ImageCorrectionCallback callback, View anchor) {
        LayoutInflater inflater = (LayoutInflater)anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.camera_popup_image_correction, null);
        PopupWindow w = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // popup must be assigned before update runs, because update does nothing while it is null.
        popup = w;
        this.callback = callback;

        // 開始
        update(iso, shutterSpeed, exposure, whiteBalance, sceneMode, autoExposureLockingSupport, isAutoExposureLock, autoWhiteBalanceLockingSupport, isAutoWhiteBalanceLock);

        // イベント割り当て
        SeekBar si = (SeekBar)v.findViewById(R.id.seekISO);
        SeekBar se = (SeekBar)v.findViewById(R.id.seekExposure);
        SeekBar ss = (SeekBar)v.findViewById(R.id.seekShutterSpeed);
        // Listeners are attached only after update has set the initial progress, so those first
        // setProgress calls never reach the callback.
        si.setOnSeekBarChangeListener(this);
        se.setOnSeekBarChangeListener(this);
        ss.setOnSeekBarChangeListener(this);
        v.findViewById(R.id.buttonWhiteBalance).setOnClickListener(this);
        v.findViewById(R.id.buttonSceneMode).setOnClickListener(this);

        // ポップアップ表示
        w.setBackgroundDrawable(new ColorDrawable());
        w.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        w.setOutsideTouchable(true);
        // Every way of closing, including an outside touch, ends in onDismiss below.
        w.setOnDismissListener(this);
        w.setFocusable(true);
        w.showAtLocation(v, Gravity.CENTER, 0, 0);

        // Orientation is applied after showAtLocation because it resizes the already-shown window
        // through popup.update.
        initOrientation(v);
    }

    @Override
    public void onDismiss() {
        // A table opened from the buttons is a separate window, so it has to be closed here as
        // well.
        if(popupTable != null) {
            popupTable.dismiss();
        }
        if(callback != null) {
            callback.onImageCorrectionDismiss();
        }
        // With the callback cleared, onProgressChanged, onClickToggleDynamic and onTableClick
        // ignore anything that arrives after dismissal.
        popupTable = null;
        callback = null;
        super.onDismiss();
    }

    /**
     * 項目の数値がかわったときに更新を受け取る
     * @param iso 現在値のISO。現在地が先頭にないと処理できない（remove hack）
     * @param shutterSpeed 現在値のシャッタースピード。現在地が先頭にないと処理できない（remove hack）
     * @param exposure 現在のexposure。現在地が先頭にないと処理できない（remove hack）
     * @param whiteBalance 現在値のwhite balance。現在地が先頭にないと処理できない（remove hack）
     * @param sceneMode 現在値のscene mode。現在地が先頭にないと処理できない（remove hack）
     * @param autoExposureLockingSupport 自動露出ロックの対応有無
     * @param isAutoExposureLock 自動露出ロックの現在値
     * @param autoWhiteBalanceLockingSupport 自動ホワイトバランスロックの対応有無
     * @param isAutoWhiteBalanceLock 自動ホワイトバランスロックの現在値
     */
    public void update(List<String> iso, List<Long> shutterSpeed, List<Float> exposure, List<String> whiteBalance, List<String> sceneMode, boolean autoExposureLockingSupport, boolean isAutoExposureLock, boolean autoWhiteBalanceLockingSupport, boolean isAutoWhiteBalanceLock) {
        // Does nothing until the constructor has set popup. The list references are kept for
        // onProgressChanged. The ISO, shutter and exposure lists are changed in place, so the
        // caller's lists lose their first entry.
        if(popup != null) {
            View v = popup.getContentView();
            this.iso = iso;
            this.shutterSpeed = shutterSpeed;
            this.exposure = exposure;
            this.whiteBalance = whiteBalance;
            this.sceneMode = sceneMode;

            SeekBar si = (SeekBar)v.findViewById(R.id.seekISO);
            SeekBar ss = (SeekBar)v.findViewById(R.id.seekShutterSpeed);
            SeekBar se = (SeekBar)v.findViewById(R.id.seekExposure);
            TextView te = (TextView)v.findViewById(R.id.textExposure);
            GaugeView ge = (GaugeView)v.findViewById(R.id.gaugeExposure);
            TextView tss1 = (TextView)v.findViewById(R.id.captionShutterSpped);
            TextView tss2 = (TextView)v.findViewById(R.id.textShutterSpeed);
            View vss = v.findViewById(R.id.containerShutterSpped);

            if(iso != null) {
                // After the current value is removed, only the choices remain: max is the last
                // index and progress is the current value's index. For example, [400, 100, 200,
                // 400, 800] becomes [100, 200, 400, 800], giving max 3 and progress 2.
                String isoCurrent = iso.remove(0);
                si.setMax(iso.size() - 1);
                si.setProgress(iso.indexOf(isoCurrent));
                TextView t = (TextView)v.findViewById(R.id.textISO);
                t.setText(isoCurrent);
            } else {
                // INVISIBLE keeps the row's space, unlike the GONE used for shutter speed below.
                si.setVisibility(View.INVISIBLE);
            }
            if(exposure != null) {
                // After the removal the list is read as max at index 0, min at index 1 and step at
                // index 2, so it needs at least four entries on entry. The step is overwritten
                // with 1.0, so each seek position is one unit.
                float expCurrent = exposure.remove(0);
                exposure.set(2, 1.0f);
                float e0 = exposure.get(0);
                float e1 = exposure.get(1);
                float e2 = exposure.get(2);
                // Adding 0.5 before the int casts rounds to nearest. For example, [0.0, 2.0, -2.0,
                // 0.5] becomes [2.0, -2.0, 1.0]; em is 4.5, giving max 4, and ec is 2.5, giving
                // progress 2.
                float em = e0 / e2 - e1 / e2 + 0.5f;
                float ec = expCurrent / e2 - e1 / e2 + 0.5f;
                se.setMax((int)em);
                se.setProgress((int)ec);
                te.setText(String.format("%.1f", expCurrent));
                // The gauge gets a quarter of the range, raised to an even count; with em 4.5, gn
                // is 1 and becomes 2.
                int gn = (int)(em / 4);
                if((gn & 1) == 1) {
                    // 目盛りの分割数を偶数にする
                    ++gn;
                }
                ge.setDivide(gn);
            } else {
                se.setVisibility(View.INVISIBLE);
            }

            {
                // These two lists are not shortened: their head stays as the current value, which
                // PopupTable expects. Both must be non-null and hold at least one entry.
                String wb = whiteBalance.get(0);
                setButtonText(R.id.buttonWhiteBalance, wb);
            }
            {
                String sm = sceneMode.get(0);
                setButtonText(R.id.buttonSceneMode, sm);
            }

            // Both toggles are set up again on every update, so their icons follow the lock values
            // passed in.
            initAutoExposureLock(v, autoExposureLockingSupport, isAutoExposureLock);
            initAutoWhiteBalanceLock(v, autoWhiteBalanceLockingSupport, isAutoWhiteBalanceLock);

            // A null list means shutter speed is unsupported. GONE also removes the caption, value
            // text and container from the layout.
            if(shutterSpeed == null) {
                // シャッター速度非対応
                ss.setVisibility(View.GONE);
                tss1.setVisibility(View.GONE);
                tss2.setVisibility(View.GONE);
                vss.setVisibility(View.GONE);
            } else {
                // Same index rule as for ISO: the current value is removed and its index among the
                // remaining choices becomes the progress.
                Long ssCurrent = shutterSpeed.remove(0);
                ss.setMax(shutterSpeed.size() - 1);
                ss.setProgress(shutterSpeed.indexOf(ssCurrent));
                TextView t = (TextView)v.findViewById(R.id.textShutterSpeed);
                // The label is 1/x with x = 1,000,000,000 / value rounded; for example, 8,000,000
                // gives 125, shown as 1/125.
                long denominator = Math.round(1000.0 * 1000.0 * 1000.0 / ssCurrent);
                t.setText("1/" + denominator);
            }
        }
    }

    /**
     * 自動露出ロック更新
     * @param v 作成済みview
     * @param current 現在値
     */
    private void initAutoExposureLock(View v, boolean support, boolean current) {
        // The icon order fixes the toggle's meaning. Index 0 is the closed lock, shown when
        // current is true, and onClickToggleDynamic maps that drawable back to true. An
        // unsupported toggle is hidden but still gets its icons and listener.
        ToggleDynamicButton toggle = (ToggleDynamicButton)v.findViewById(R.id.buttonAutoExposureLock);
        List<Integer> icons = new ArrayList<>();

        if(!support) {
            toggle.setVisibility(View.GONE);
        } else {
            toggle.setVisibility(View.VISIBLE);
        }

        icons.add(R.drawable.ic_lock_24dp);
        icons.add(R.drawable.ic_lock_open_24dp);
        toggle.attachIcon(icons, current ? 0 : 1);
        toggle.setOnToggleListener(this);
    }

    /**
     * 自動ホワイトバランスロック更新
     * @param v 作成済みview
     * @param current 現在値
     */
    private void initAutoWhiteBalanceLock(View v, boolean support, boolean current) {
        // Same icon order and mapping as initAutoExposureLock, for the white balance lock button.
        ToggleDynamicButton toggle = (ToggleDynamicButton)v.findViewById(R.id.buttonAutoWhiteBalanceLock);
        List<Integer> icons = new ArrayList<>();

        if(!support) {
            toggle.setVisibility(View.GONE);
        } else {
            toggle.setVisibility(View.VISIBLE);
        }

        icons.add(R.drawable.ic_lock_24dp);
        icons.add(R.drawable.ic_lock_open_24dp);
        toggle.attachIcon(icons, current ? 0 : 1);
        toggle.setOnToggleListener(this);
    }

    /**
     * ボタン文字
     * @param id ボタンID
     * @param text 文字（Camera APIの生文字列になる）
     */
    private void setButtonText(int id, String text) {
        if(popup != null) {
            View v = popup.getContentView();
            if(v != null) {
                Button b = (Button) v.findViewById(id);
                // AppDictionary.value gives the display text only; the raw strings in whiteBalance
                // and sceneMode stay as they are.
                b.setText(AppDictionary.value(text));
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
        // Runs for programmatic setProgress as well as drags, because fromUser is not checked.
        // position indexes the lists as shortened by update.
        if(callback != null) {
            if(popup != null) {
                View v = popup.getContentView();
                switch (seekBar.getId()) {
                    case R.id.seekISO:
                        {
                            TextView t = (TextView)v.findViewById(R.id.textISO);
                            t.setText(iso.get(position));
                            callback.onImageIso(iso.get(position));
                        }
                        break;
                    case R.id.seekShutterSpeed:
                        {
                            TextView t = (TextView)v.findViewById(R.id.textShutterSpeed);
                            // Same 1/x label as in update, computed from the selected entry, which
                            // is also what the callback receives.
                            long denominator = Math.round(1000.0 * 1000.0 * 1000.0 / shutterSpeed.get(position));
                            t.setText("1/" + denominator);
                            callback.onImageShutterSpeed(shutterSpeed.get(position));
                        }
                        break;
                    case R.id.seekExposure:
                        {
                            float e0 = exposure.get(0);
                            float e1 = exposure.get(1);
                            float e2 = exposure.get(2);
                            // This reverses the mapping in update: position 3 with min -2.0 and
                            // step 1.0 gives 1.0. The clamp is needed because the rounded max
                            // position can land past max; a range of 4.6 gives max position 5.
                            float e = e1 + e2 * position;
                            e = Math.max(Math.min(e, e0), e1);
                            {
                                TextView t = (TextView)v.findViewById(R.id.textExposure);
                                t.setText(String.format("%.1f", e));
                                callback.onImageExposure(e);
                            }
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonWhiteBalance:
                whiteBalanceList(view);
                break;
            case R.id.buttonSceneMode:
                sceneModeList(view);
                break;
        }
    }

    /**
     * ホワイトバランス選択肢ポップアップ
     */
    private void whiteBalanceList(View v) {
        // Opens only when the list holds more than its head entry. Any open table is closed first,
        // so at most one exists and popupTable always names the visible one.
        if(popup != null && whiteBalance.size() > 1) {
            if(popupTable != null) {
                popupTable.dismiss();
            }
            // The table reports back to this instance with buttonWhiteBalance as its id, and
            // onTableClick uses that id to choose the callback method.
            popupTable = new PopupTable(
                    popup.getContentView(),
                    R.id.buttonWhiteBalance,
                    R.string.whiteBalance,
                    whiteBalance,
                    R.layout.camera_popup_table2,
                    this
            );
        }
    }

    /**
     * シーンモード選択肢ポップアップ
     */
    private void sceneModeList(View v) {
        // Same rules as whiteBalanceList, for the scene mode list and button.
        if(popup != null && sceneMode.size() > 1) {
            if(popupTable != null) {
                popupTable.dismiss();
            }
            popupTable = new PopupTable(
                    popup.getContentView(),
                    R.id.buttonSceneMode,
                    R.string.scene,
                    sceneMode,
                    R.layout.camera_popup_table2,
                    this
            );
        }
    }

    @Override
    public void onClickToggleDynamic(View v, @DrawableRes int id) {
        if(callback != null) {
            boolean lock;
            // id is the icon the toggle now shows; the closed lock means locked, matching the icon
            // order set in initAutoExposureLock.
            if (id == R.drawable.ic_lock_24dp) {
                lock = true;
            } else {
                lock = false;
            }
            switch (v.getId()) {
                case R.id.buttonAutoExposureLock:
                    callback.onImageAutoExposureLock(lock);
                    break;
                case R.id.buttonAutoWhiteBalanceLock:
                    callback.onImageAutoWhiteBalanceLock(lock);
                    break;
            }
        }
    }

    @Override
    public void onTableClick(int id, String text, int position) {
        if(callback != null) {
            // id is the button id that PopupTable was given, so each choice is routed to the
            // matching callback method.
            switch (id) {
                case R.id.buttonWhiteBalance:
                    callback.onImageWhiteBalance(text);
                    break;
                case R.id.buttonSceneMode:
                    callback.onImageSceneMode(text);
                    break;
            }
        }
    }
}
