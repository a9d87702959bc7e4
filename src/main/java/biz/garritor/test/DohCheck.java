/*
 * Resolves a host's IPv4 A records over DNS-over-HTTPS and flags a host whose system-resolver
 * answer shares no address with that result. lookup checks an in-memory CACHE, guarded by
 * synchronizing on the map itself, then queries two JSON DoH endpoints in turn through query. On
 * success it saves the answer to prefs under "doh_" plus the host, and when both endpoints fail it
 * falls back to that saved copy. poisoned calls lookup, resolves the host with InetAddress, and
 * passes both lists to StreamResolver.sharesIp.
 */
package biz.garritor.test;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resolves hosts over DNS-over-HTTPS (Cloudflare, then Google) and compares the answer with the
 * system resolver to spot a poisoned local resolver.
 */
final class DohCheck {
    private DohCheck() {}

    private static final int CAP = 16384;
    private static final int TIMEOUT_MS = 2500;
    private static final long LKG_MS = 24L * 3600 * 1000;
    private static final class Entry { final String[] ips; final long expiresAtMs;
        Entry(String[] ips, long expiresAtMs) { this.ips = ips; this.expiresAtMs = expiresAtMs; } }
    private static final class Answer { final String[] ips; final long ttl;
        Answer(String[] ips, long ttl) { this.ips = ips; this.ttl = ttl; } }

    private static final Map<String, Entry> CACHE = new HashMap<>();

    /**
     * DoH IPv4 A-record lookup. Answers are cached in memory (TTL clamped to 60-300s, failures for
     * 30s) and kept in prefs as last-known-good for 24h. Returns null if no answer is available.
     */
    static String[] lookup(String host, StreamResolver.Fetcher fetcher, StreamResolver.Prefs prefs) {
        // Anything other than letters, digits, dots and hyphens, including an empty host, returns
        // null before the cache or network is touched.
        if (host == null || !host.matches("[A-Za-z0-9.-]+")) return null;
        long now = System.currentTimeMillis();
        synchronized (CACHE) {
            Entry c = CACHE.get(host);
            // An empty cached array is a negative entry, so a recent failure returns null without
            // querying again until it expires.
            if (c != null && c.expiresAtMs > now) return c.ips.length == 0 ? null : c.ips;
        }
        // The lock is released before any network call, so two threads may query the same host at
        // once, and the later put wins.
        Answer a = query("https://cloudflare-dns.com/dns-query?name=" + enc(host) + "&type=A", fetcher);
        if (a == null) a = query("https://dns.google/resolve?name=" + enc(host) + "&type=A", fetcher);
        if (a != null && a.ips.length > 0) {
            // The TTL is clamped to 60–300 seconds. For example, a TTL of 20 gives 60,000 ms, 3600
            // gives 300,000 ms, and 120 gives 120,000 ms.
            long ttlMs = Math.max(60, Math.min(a.ttl, 300)) * 1000L;
            synchronized (CACHE) { CACHE.put(host, new Entry(a.ips, now + ttlMs)); }
            // The value is saved as "ip1,ip2|epochMillis", and the fallback below splits it at the
            // last bar.
            prefs.put("doh_" + host, join(a.ips) + "|" + now);
            return a.ips;
        }
        String stored = prefs.get("doh_" + host);
        if (stored != null) {
            int bar = stored.lastIndexOf('|');
            if (bar > 0) {
                // A timestamp that fails to parse is ignored, so control falls through to the
                // negative cache entry.
                try {
                    long at = Long.parseLong(stored.substring(bar + 1));
                    // The saved answer is used only if its timestamp is not in the future and is
                    // under 24 hours old. A restored answer is cached for just 60 seconds, so DoH
                    // is retried soon.
                    if (now - at >= 0 && now - at < LKG_MS) {
                        String[] ips = stored.substring(0, bar).split(",");
                        synchronized (CACHE) { CACHE.put(host, new Entry(ips, now + 60_000)); }
                        return ips;
                    }
                } catch (Exception ignored) {}
            }
        }
        // Failures are cached for 30 seconds to avoid hammering both endpoints.
        synchronized (CACHE) { CACHE.put(host, new Entry(new String[0], now + 30_000)); }
        return null;
    }

    /**
     * True if the DoH answer shares no address with the system resolver's answer, which suggests
     * an injected answer (CDN GeoDNS can also differ innocently).
     */
    static boolean poisoned(String host, StreamResolver.Fetcher fetcher, StreamResolver.Prefs prefs) {
        try {
            String[] doh = lookup(host, fetcher, prefs);
            // With no DoH answer there is nothing to compare, so the result is false.
            if (doh == null || doh.length == 0) return false;
            String[] os;
            // If the system lookup throws, os is empty, so nothing is shared and the method
            // returns true whenever DoH answered.
            try {
                InetAddress[] all = InetAddress.getAllByName(host);
                List<String> l = new ArrayList<>();
                for (InetAddress ia : all) l.add(ia.getHostAddress());
                os = l.toArray(new String[0]);
            } catch (Exception e) { os = new String[0]; }
            return !StreamResolver.sharesIp(doh, os);
        } catch (Exception e) { return false; }
    }

    private static Answer query(String url, StreamResolver.Fetcher fetcher) {
        try {
            Map<String, String> hdr = new HashMap<>();
            hdr.put("Accept", "application/dns-json");
            hdr.put("Accept-Encoding", "identity");
            StreamResolver.Response r = fetcher.get(url, hdr, CAP, TIMEOUT_MS);
            if (r.status != 200) return null;
            JSONObject o = new JSONObject(r.body);
            // Status 0 is the DNS no-error code. A missing Status reads as -1 and is rejected.
            if (o.optInt("Status", -1) != 0) return null;
            JSONArray ans = o.optJSONArray("Answer");
            if (ans == null) return null;
            List<String> ips = new ArrayList<>();
            // The TTL starts at 300 and takes the minimum over all A records. For example, records
            // with TTLs of 120 and 600 give 120.
            long ttl = 300;
            for (int i = 0; i < ans.length(); i++) {
                JSONObject rec = ans.optJSONObject(i);
                // Type 1 is the A record type. The TTL is still lowered by A records whose data
                // fails the pattern below.
                if (rec == null || rec.optInt("type", 0) != 1) continue; // A only
                String data = rec.optString("data", "");
                if (data.matches("[0-9.]+") && !ips.contains(data)) ips.add(data);
                ttl = Math.min(ttl, rec.optLong("TTL", 300));
            }
            // A null result here makes lookup try the second endpoint.
            if (ips.isEmpty()) return null;
            return new Answer(ips.toArray(new String[0]), ttl);
        } catch (Exception e) {
            return null;
        }
    }

    private static String join(String[] a) { return String.join(",", a); }

    /**
     * For hosts that pass lookup's pattern, URL encoding leaves the string unchanged.
     */
    private static String enc(String s) { try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; } }
}
