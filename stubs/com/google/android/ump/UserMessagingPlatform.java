// Stand-in for the User Messaging Platform consent SDK (not served here): the answer is kept on the device, no form is drawn.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {
    private UserMessagingPlatform() {}

    public interface OnConsentFormDismissedListener { void onConsentFormDismissed(FormError error); }

    public static ConsentInformation getConsentInformation(Context context) { return new ConsentInformation(context); }

    /** The first consent form gives consent; a later call finds it answered. */
    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        ConsentInformation info = getConsentInformation(activity);
        if (!info.answered()) info.store(true);
        listener.onConsentFormDismissed(null);
    }

    /** The privacy options form turns consent off, and on again the next time. */
    public static void showPrivacyOptionsForm(Activity activity, OnConsentFormDismissedListener listener) {
        ConsentInformation info = getConsentInformation(activity);
        info.store(!info.canRequestAds());
        listener.onConsentFormDismissed(null);
    }
}
