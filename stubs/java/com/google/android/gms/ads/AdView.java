// Plain stand-in for the ad service's banner view (an ad service is not rebuilt): an empty View
// that layouts can hold; the app keeps ads off, so it is only ever hidden.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fetches nothing, unlike the library's view.
     */
    public void loadAd(AdRequest request) {
    }
}
