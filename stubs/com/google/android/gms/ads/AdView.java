/*
 * Stand-in for Google's AdView (Google Mobile Ads), which is not served here: an empty frame with
 * the one member the app calls. It loads and shows no ads, so like an empty banner it takes no room.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void destroy() {
    }
}
