package biz.garritor.test;

import java.util.Locale;

/** Catalog rules behind the match sections, the league bar and the channel list. */
final class CatalogRules {
    private CatalogRules() {}

    /** Top competitions, in the league bar's order; football ones first. */
    private static final String[] TOP_FOOTBALL = {
            "champions league", "laliga", "la liga", "premier league", "serie a", "bundesliga", "ligue 1",
            "europa league", "copa del rey", "copa libertadores", "liga mx", "mls",
    };
    private static final String[] TOP_OTHER = {"nba", "formula 1", "motogp", "nfl", "nhl", "atp", "wta"};

    /** Leagues the app never shows: simulated and e-sport football. */
    private static final String[] EXCLUDED_LEAGUES = {"esoccer", "e-football", "efootball", "virtual", "esports", "simulated"};

    /** Channel names or categories that are never listed. */
    private static final String[] DROPPED_CHANNELS = {"adult", "xxx", "+18", "radio", "test"};

    /** Quality tags that do not make a channel different. */
    private static final String QUALITY_TAGS = "\\b(uhd|fhd|hd|sd|hq|4k|1080p|720p|hevc)\\b";

    static boolean topFootball(String sport, String league) {
        String s = lower(sport);
        return (s.isEmpty() || s.equals("football") || s.equals("soccer") || s.equals("fútbol") || s.equals("futbol"))
                && index(TOP_FOOTBALL, league) >= 0;
    }

    static int leaguePriority(String league) {
        int football = index(TOP_FOOTBALL, league);
        if (football >= 0) return football;
        int other = index(TOP_OTHER, league);
        return other >= 0 ? TOP_FOOTBALL.length + other : 1000;
    }

    static boolean excludedLeague(String league) { return index(EXCLUDED_LEAGUES, league) >= 0; }

    static boolean keepChannel(String name, String category) {
        return !lower(name).trim().isEmpty() && index(DROPPED_CHANNELS, name) < 0 && index(DROPPED_CHANNELS, category) < 0;
    }

    static String channelKey(String name) {
        return lower(name).replaceAll(QUALITY_TAGS, " ").replaceAll("[^\\p{L}\\p{N}]+", "");
    }

    /** Index of the first entry that the value contains as words, or -1. */
    private static int index(String[] entries, String value) {
        String padded = " " + lower(value).replaceAll("[^\\p{L}\\p{N}+-]+", " ") + " ";
        for (int i = 0; i < entries.length; i++) if (padded.contains(" " + entries[i] + " ")) return i;
        return -1;
    }

    private static String lower(String value) { return value == null ? "" : value.toLowerCase(Locale.ROOT); }
}
