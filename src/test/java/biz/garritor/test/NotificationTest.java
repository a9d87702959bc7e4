package biz.garritor.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private static Intent message(String messageId, String notifId) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", messageId)
                .putExtra("match_id", "m1").putExtra("notif_id", notifId).putExtra("title", "¡Empieza!").putExtra("body", "Real Madrid vs Barcelona");
    }

    private static Intent delivered() {
        RojaMessagingService service = Robolectric.setupService(RojaMessagingService.class);
        service.handleIntent(message("a" + System.nanoTime(), "n-1")); // the service drops message ids it has seen in this run
        service.handleIntent(message("b" + System.nanoTime(), "n-1"));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("match_alerts", posted.getChannelId());
        assertEquals("¡Empieza!", posted.extras.getString(Notification.EXTRA_TITLE));
        return shadowOf(posted.contentIntent).getSavedIntent();
    }

    @Test public void messagePostsOneNotificationAndARepeatNone() {
        assertEquals("m1", delivered().getStringExtra("match_id"));
    }

    @Test public void tappingTheNotificationOpensItsMatch() {
        MainActivity a = App.launch(delivered());
        App.idle(5000);
        if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) App.answer(DialogInterface.BUTTON_NEGATIVE);
        String screen = App.texts(a);
        assertTrue(screen, screen.contains("Real Madrid vs Barcelona") && screen.contains("Partidos relacionados"));
    }

    @Test public void validationRules() throws Exception {
        assertEquals("m1", NotificationRules.matchId(Map.of("match_id", "m1")));
        assertNull(NotificationRules.matchId(Map.of("match_id", "m 1")));
        assertNull(NotificationRules.matchId(Map.of("match_id", "x".repeat(161))));
        assertNull(NotificationRules.matchId(null));
        assertNull(NotificationRules.notifId(Map.of("notif_id", "n:1")));
        assertNull(NotificationRules.notifId(Map.of()));
        assertTrue(NotificationRules.alreadyShown("n-1", "n-1"));
        assertFalse(NotificationRules.alreadyShown("n-1", "n-2"));
        assertFalse(NotificationRules.alreadyShown(null, ""));
        JSONArray matches = new JSONArray("[{\"id\":\"m1\"},null,{\"id\":\"m2\"}]");
        assertEquals("m2", NotificationRules.findMatch(matches, "m2").optString("id"));
        assertNull(NotificationRules.findMatch(matches, "m3"));
        assertNull(NotificationRules.findMatch(null, "m1"));
    }
}
