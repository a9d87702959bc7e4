/*
 * Hands each incoming Firebase message to Notifier.show and ignores new registration tokens.
 */
package biz.garritor.test;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class RojaMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Notifier.show(this, message);
    }

    @Override public void onNewToken(String token) {}
}
