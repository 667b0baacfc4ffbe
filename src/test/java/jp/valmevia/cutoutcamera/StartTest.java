/*
 * Checks that a launched app stays open with a two-page pager. The first page holds the camera
 * Contents view, and the second page, made on demand, is a PageThumbnail with a view. The shutter
 * button has a click listener once the camera surface is available.
 */
package jp.valmevia.cutoutcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.valmevia.cutoutcamera.camera.Contents;
import jp.valmevia.cutoutcamera.page.PageThumbnail;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsBothPagesAndWiresTheCameraScreen() {
        MainActivity activity = AppStart.launch().get();

        assertFalse(activity.isFinishing());
        ViewPager pager = activity.findViewById(R.id.pagerContents);
        assertEquals(2, pager.getAdapter().getCount());
        assertNotNull(AppStart.find(pager, Contents.class));
        // instantiateItem creates the page at position 1, and its view must already exist.
        assertNotNull(((PageThumbnail) pager.getAdapter().instantiateItem(pager, 1)).getView());
        // Contents.init runs once the camera surface is available: the shutter answers clicks.
        assertTrue(activity.findViewById(R.id.buttonCapture).hasOnClickListeners());
    }
}
