/*
 * Pure helpers that pull the match and notification ids out of a push payload, find a match by id
 * in a JSON array, and decide whether a notification id repeats the last one shown.
 */
package biz.garritor.test;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class NotificationRules {
    private NotificationRules() {}

    static String matchId(Map<String, String> data) {
        String matchId = data == null ? null : data.get("match_id");
        // A null map, a missing key, or an id that is over 160 characters or has other characters
        // all give null.
        return matchId != null && matchId.matches("[a-zA-Z0-9_.:-]{1,160}") ? matchId : null;
    }

    static String notifId(Map<String, String> data) {
        String notifId = data == null ? null : data.get("notif_id");
        return notifId != null && notifId.matches("[a-zA-Z0-9-]{1,64}") ? notifId : null;
    }

    static JSONObject findMatch(JSONArray matches, String matchId) {
        if (matches == null || matchId == null) return null;
        for (int index = 0; index < matches.length(); index++) {
            JSONObject match = matches.optJSONObject(index);
            if (match != null && matchId.equals(match.optString("id"))) return match;
        }
        return null;
    }

    static boolean alreadyShown(String lastNotifId, String notifId) {
        // A null or empty id never counts as already shown.
        return notifId != null && !notifId.isEmpty() && notifId.equals(lastNotifId);
    }
}
