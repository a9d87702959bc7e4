// Stand-in for the Google Mobile Ads SDK (not served here): no network, no real ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/** A visible banner-sized box. */
public class AdView extends TextView {
    private AdSize size = AdSize.BANNER;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(60, 72, 84));
        setTextColor(Color.WHITE);
    }

    public void setAdSize(AdSize size) { this.size = size; }
    public void setAdUnitId(String unit) {}
    public void loadAd(AdRequest request) { setText("Ad · test banner"); }
    public void destroy() { setText(""); }

    @Override protected void onMeasure(int w, int h) {
        float d = getResources().getDisplayMetrics().density;
        setMeasuredDimension((int) (size.width * d), (int) (size.height * d));
    }
}
