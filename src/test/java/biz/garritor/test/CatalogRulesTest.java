package biz.garritor.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CatalogRulesTest {
    @Test public void sectionsLeagueOrderExclusionsAndChannels() {
        assertTrue(CatalogRules.topFootball("football", "LaLiga"));
        assertFalse(CatalogRules.topFootball("football", "Segunda RFEF"));
        assertFalse(CatalogRules.topFootball("basketball", "Premier League"));
        assertTrue(CatalogRules.leaguePriority("Champions League") < CatalogRules.leaguePriority("NBA"));
        assertTrue(CatalogRules.leaguePriority("NBA") < CatalogRules.leaguePriority("Segunda RFEF"));
        assertTrue(CatalogRules.excludedLeague("eSoccer Battle"));
        assertFalse(CatalogRules.excludedLeague("Serie A"));
        assertFalse(CatalogRules.keepChannel("Radio Marca", "Radio"));
        assertTrue(CatalogRules.keepChannel("DAZN 1", "DAZN"));
        assertEquals(CatalogRules.channelKey("DAZN 1 HD"), CatalogRules.channelKey("dazn-1"));
        assertNotEquals(CatalogRules.channelKey("DAZN 1"), CatalogRules.channelKey("DAZN 2"));
    }
}
