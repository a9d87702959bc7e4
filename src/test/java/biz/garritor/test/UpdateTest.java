/*
 * Robolectric tests of the in-app update flow. Before each test, AppUpdater's static state and
 * FileProvider's cache are reset, and App.overlay is given a config naming 1.4.2 and 1.5.0.
 * offered() starts the app and accepts the dialog that names 1.5.0. installerGot() then checks the
 * install intent and the downloaded file. The install-setting test shows the flow stopping at the
 * unknown-sources screen and finishing when the activity resumes.
 */
package biz.garritor.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * AppUpdater keeps busy, checked and pending in static fields, which outlive one test. Each is
     * reset by reflection, booleans to false and the rest to null, so one test's check cannot hide
     * the next test's offer.
     */
    @Before public void newVersion() throws Exception {
        for (String name : new String[] {"busy", "checked", "pending"}) {
            Field f = AppUpdater.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, f.getType() == boolean.class ? (Object) false : null);
        }
        // FileProvider keeps its path strategies per authority in this static map; clearing it
        // makes the provider resolve the current test's cache folder.
        Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache"); // kept from an earlier test's folders
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        App.overlay(new String[] {"admin.sportsapp.example/app-test/config.json", "1.4.2", "1.5.0"});
    }

    /**
     * Clears standin.overlay, the folder the server searches before www; sameVersionShowsNothing
     * calls this first to run without the overlay config.
     */
    @After public void sameVersion() { System.clearProperty("standin.overlay"); }

    /**
     * Also asserts that app-open ads are held back while the offer is up, then presses the
     * positive button and idles one second so the accept action can run.
     */
    private static MainActivity offered() {
        MainActivity a = App.started();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer != null && offer.isShowing() && shadowOf(offer).getMessage().toString().contains("1.5.0"));
        assertTrue(AppUpdater.suppressAppOpen());
        App.answer(DialogInterface.BUTTON_POSITIVE);
        App.idle(1000);
        return a;
    }

    /**
     * The read-URI grant is needed because the installer reads the APK through the FileProvider;
     * the size check compares the cached update.apk with the served file.
     */
    private static void installerGot(MainActivity a) throws Exception {
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://biz.garritor.test.updates/updates/update.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(Files.size(new File("stubs/standin/www/apk.sportsapp.example/garritor.apk").toPath()), new File(a.getCacheDir(), "updates/update.apk").length());
    }

    @Test public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        // With unknown-source installs allowed, accepting goes straight to the installer.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        installerGot(offered());
    }

    @Test public void sameVersionShowsNothing() {
        sameVersion();
        App.started();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // Any dialog that does show must not contain "Versión", so an unrelated dialog still
        // passes.
        assertTrue(shown == null || !shadowOf(shown).getMessage().toString().contains("Versión"));
    }

    @Test public void installSettingFirstThenResumeInstalls() throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        MainActivity a = offered();
        // Without the install permission, the first activity started is the unknown-sources
        // settings screen.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pause through resume imitates coming back from that settings screen, which is when the
        // pending install proceeds.
        App.controller.pause().stop().restart().start().resume();
        installerGot(a);
        // The install is started only once.
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
