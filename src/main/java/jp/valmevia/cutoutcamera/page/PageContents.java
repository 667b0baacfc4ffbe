/*
 * Fragment for the first pager page; it inflates page_contents, hands the volume keys back to its
 * Contents when shown again, and logs view creation and destruction through DEBUG.
 */
package jp.valmevia.cutoutcamera.page;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.valmevia.cutoutcamera.MainActivity;
import jp.valmevia.cutoutcamera.R;
import jp.valmevia.cutoutcamera.camera.Contents;
import jp.valmevia.cutoutcamera.include.DEBUG;

public class PageContents extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        DEBUG.out("PageContents: onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.page_contents, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // MainActivity.onStop clears the volume-key listener, so the page registers it again when
        // it is shown again. The first time, Contents.init registers it once the camera is
        // attached and the shutter wired; until then the page leaves it unset.
        View view = getView();
        if (view.findViewById(R.id.buttonCapture).hasOnClickListeners()) {
            MainActivity.setKeyNotify((Contents) view);
        }
    }

    @Override
    public void onDestroyView() {
        DEBUG.out("PageContents: onDestroyView");
        super.onDestroyView();
    }
}
