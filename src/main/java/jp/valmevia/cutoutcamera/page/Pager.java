/*
 * Pager adapter with two fixed pages: position 0 is the PageContents fragment and position 1 is
 * the PageThumbnail fragment.
 */
package jp.valmevia.cutoutcamera.page;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class Pager extends FragmentPagerAdapter {
    private static final int PAGES = 2;
    private PageContents pageCamera;
    private PageThumbnail pageThumbnail;

    /**
     * Both fragments are built once here, and every getItem call returns these same instances.
     */
    public Pager(FragmentManager fm) {
        super(fm);
        pageCamera = new PageContents();
        pageThumbnail = new PageThumbnail();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = pageCamera;
                break;
            case 1:
                fragment = pageThumbnail;
                break;
        }
        // Positions other than 0 and 1 return null.
        return fragment;
    }

    @Override
    public int getCount() {
        return PAGES;
    }
}
