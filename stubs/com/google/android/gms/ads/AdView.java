// Stand-in for the Google Mobile Ads banner view: an empty View that a layout can hold. No ad ever
// loads into it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes the request; no ad ever loads.
     */
    public void loadAd(AdRequest request) {
    }
}
