/*
 * Stand-in for the ad service's banner view. The ad service is not part of this project and is
 * not rebuilt: this view only takes the banner's place in the layouts so the screens run. It
 * shows no ads and fetches nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
