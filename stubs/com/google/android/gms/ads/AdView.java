/*
 * Stand-in for the ad service's banner view: a View that loads and shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    /** No ad is loaded, so the banner takes no room in its frame. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    /**
     * The unit ID and size setters store nothing, unlike the library.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    /** No ad service is reached: the banner stays empty. */
    public void loadAd(AdRequest request) {
    }

    public void destroy() {
    }
}
