/*
 * Video size popup built on the shared size list, with no quality control. It inflates the video
 * layout, runs init then show, and on dismissal notifies a separate CallbackDismiss listener
 * before the parent clears its own state.
 */
package jp.valmevia.cutoutcamera.camera.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.List;

import jp.valmevia.cutoutcamera.R;
import jp.valmevia.cutoutcamera.camera.callback.InterfaceImageConfig;
import jp.valmevia.cutoutcamera.camera.type.Size;

public class PopupConfigVideo extends PopupConfigImage {
    /**
     * Notified when this popup closes, then set to null so this object notifies it only once.
     */
    CallbackDismiss callbackDismiss;

    public interface CallbackDismiss{
        void onVideoConfigDismiss();
    }

    public PopupConfigVideo(List<Size> videoSize, InterfaceImageConfig callback, CallbackDismiss callbackDismiss, View anchor){
        this.callback=callback;
        this.callbackDismiss=callbackDismiss;
        View view=((LayoutInflater)anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.camera_popup_config_video,null);

        init(view,videoSize);
        show(anchor);
    }

    @Override
    public void onDismiss(){
        // The dismiss listener is notified and cleared before the parent's handling drops
        // callback.
        if(callbackDismiss!=null){
            callbackDismiss.onVideoConfigDismiss();
        }
        callbackDismiss=null;
        super.onDismiss();
    }
}
