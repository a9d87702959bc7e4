// Stand-in for the User Messaging Platform consent SDK (not served here): the answer is kept on the device, no form is drawn.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {
    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }
    public interface OnConsentInfoUpdateSuccessListener { void onConsentInfoUpdateSuccess(); }
    public interface OnConsentInfoUpdateFailureListener { void onConsentInfoUpdateFailure(FormError error); }

    private final SharedPreferences prefs;

    ConsentInformation(Context context) { prefs = context.getSharedPreferences("ump_stand_in", Context.MODE_PRIVATE); }

    boolean answered() { return prefs.contains("consent"); }
    void store(boolean given) { prefs.edit().putBoolean("consent", given).commit(); }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        // Succeeds at once, unlike the SDK, which asks a server and can fail.
        success.onConsentInfoUpdateSuccess();
    }

    public boolean canRequestAds() { return prefs.getBoolean("consent", false); }

    /**
     * Fixed as REQUIRED here.
     */
    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() { return PrivacyOptionsRequirementStatus.REQUIRED; }
}
