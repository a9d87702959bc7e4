// Stand-in for the Google Mobile Ads SDK (not served here): no network, no real ads.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class AppOpenAd {
    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {}

    private FullScreenContentCallback callback;

    public static void load(Context context, String unit, AdRequest request, AppOpenAdLoadCallback loaded) {
        // Loads always succeed here, unlike the SDK, whose network loads can fail.
        AdLoadCallback.deliver(loaded, new AppOpenAd());
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }
    public void show(Activity activity) { AdLoadCallback.present(callback, null); }
}
