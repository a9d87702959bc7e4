// Stand-in for the Google Mobile Ads SDK (not served here): no network, no real ads.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class RewardedAd {
    public interface OnUserEarnedRewardListener { void onUserEarnedReward(Object reward); }

    private FullScreenContentCallback callback;

    public static void load(Context context, String unit, AdRequest request, RewardedAdLoadCallback loaded) {
        AdLoadCallback.deliver(loaded, new RewardedAd());
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        // Always grants the reward, unlike the SDK, which rewards only a completed ad.
        AdLoadCallback.present(callback, () -> listener.onUserEarnedReward(null));
    }
}
