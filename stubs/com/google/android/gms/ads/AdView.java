// Stand-in for Google Mobile Ads' AdView (no ads SDK is served): a plain view that serves no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    AdRequest lastRequest;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Records the request only: no ad is ever served. */
    public void loadAd(AdRequest request) {
        lastRequest = request;
    }
}
