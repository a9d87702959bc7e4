package biz.garritor.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static Object field(Class<?> type, Object owner, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        if (value != null) f.set(owner, value);
        return f.get(owner);
    }

    private static void openAndBack(MainActivity a, String match) {
        App.click(a, match);
        App.answer(DialogInterface.BUTTON_NEGATIVE);
        App.click(a, "‹  PARTIDOS");
    }

    private static long prefs(MainActivity a, String key) { return a.getPreferences(Context.MODE_PRIVATE).getLong(key, 0); }

    @Test public void watchingTheRewardedAdGivesAThirtyMinutePass() {
        MainActivity a = App.started();
        App.click(a, "Real Madrid vs");
        App.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(App.texts(a).contains("Partidos relacionados"));
        long left = prefs(a, "live_pass_until") - System.currentTimeMillis();
        assertTrue(left > 29 * 60_000L && left <= 30 * 60_000L);
        App.click(a, "‹  PARTIDOS");
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        App.click(a, "Arsenal vs");
        assertEquals(offer, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(App.texts(a).contains("Partidos relacionados"));
    }

    @Test public void interstitialOnTheThirdOpeningAndNotAgainWithinThreeMinutes() throws Exception {
        MainActivity a = App.started();
        openAndBack(a, "Real Madrid vs");
        openAndBack(a, "Arsenal vs");
        assertEquals(0L, field(MainActivity.class, a, "lastFullScreenAd", null));
        openAndBack(a, "Lakers vs");
        long shown = (long) field(MainActivity.class, a, "lastFullScreenAd", null);
        assertTrue(shown > 0);
        for (int i = 0; i < 3; i++) openAndBack(a, "Boca Juniors");
        assertEquals(shown, field(MainActivity.class, a, "lastFullScreenAd", null));
    }

    @Test public void appOpenAdAfterTheBackgroundOnceThenNotWithinHalfAnHour() {
        MainActivity a = App.started();
        App.controller.pause().stop();
        App.idle(16_000);
        App.controller.restart().start().resume();
        App.idle(1000);
        long shown = prefs(a, "last_app_open_at");
        assertTrue(shown > 0);
        App.controller.pause().stop();
        App.idle(16_000);
        App.controller.restart().start().resume();
        App.idle(1000);
        assertEquals(shown, prefs(a, "last_app_open_at"));
    }

    @Test public void privacyOptionsTurnAdsOffAndOn() {
        MainActivity a = App.started();
        assertTrue(App.texts(a).contains("Ad · test banner"));
        App.click(a, "Privacidad");
        assertFalse(App.texts(a).contains("Ad · test banner"));
        App.click(a, "Real Madrid vs");
        assertTrue(App.texts(a).contains("Partidos relacionados"));
        App.click(a, "‹  PARTIDOS");
        App.click(a, "Privacidad");
        assertTrue(App.texts(a).contains("Ad · test banner"));
    }

    @Test public void analyticsOptInAskedOnFirstRunAndAgainFromItsButton() throws Exception {
        field(com.microsoft.clarity.Clarity.class, null, "started", false);
        MainActivity a = App.started();
        App.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(false, field(com.microsoft.clarity.Clarity.class, null, "started", null));
        App.click(a, "Análisis");
        App.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(true, field(com.microsoft.clarity.Clarity.class, null, "started", null));
    }

    @Test public void shareOffersTheAppLinkInTheChosenLanguage() {
        MainActivity a = App.started();
        App.click(a, "ES  /  EN");
        App.click(a, "Real Madrid vs");
        App.answer(DialogInterface.BUTTON_NEGATIVE);
        App.click(a, "↗  Share app");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Discover GarriTor for Android: https://apk.sportsapp.example/", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
