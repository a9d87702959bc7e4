/*
 * Turns a numeric channel id into an HLS media URL in two network hops. The first hop asks
 * candidate iframe hosts' player API for an embed URL. The second fetches that embed page from its
 * own host or from alias hosts sharing its IP addresses, then pulls the media URL and player
 * tokens from an inline config object. Prefs holds shared state that later runs and refresh reuse:
 * last good hosts, learned aliases and stored embed URLs. All traffic goes through the Fetcher and
 * NameLookup interfaces, and one wall-clock deadline bounds each resolve or refresh.
 */
package biz.garritor.test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StreamResolver {
    /**
     * Sent as the User-Agent on every request built by refererHeaders, including the stats ping
     * and the server fallback.
     */
    static final String UA = "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/156.0.0.0 Mobile Safari/537.36";
    /**
     * Body size limits: 64 KiB for the JSON player response, about 4 MB for the embed HTML page
     * and 4 KiB for the stats ping reply; readCapped throws once a body passes its cap.
     */
    private static final int HOP1_CAP = 64 * 1024, HOP2_CAP = 4_000_000,
        PING_CAP = 4 * 1024;
    /**
     * Wall-clock budget for a whole resolve or refresh; loops stop starting new hosts once it has
     * passed.
     */
    private static final long RESOLVE_BUDGET_MS = 45_000;
    private static final String LEGACY_RESOLVER = "https://admin.legacy-resolver.example/app-test/resolve.php?id=";
    /**
     * Matches the variable suffix after "window.PP_", for example "PLAYER_CONFIG" in
     * "window.PP_PLAYER_CONFIG = {...}".
     */
    private static final Pattern CONFIG_NAME =
        Pattern.compile("[A-Za-z0-9_]+_CONFIG");
    /**
     * Fallback scan for secure_hls.php links in raw HTML; the query part stops at a quote, angle
     * bracket or whitespace, so a URL quoted inside script ends at its closing quote.
     */
    private static final Pattern MEDIA_SCAN = Pattern.compile(
        "https://[A-Za-z0-9.-]+/secure_hls\\.php\\?[^\"'<>\\s]+");

    /**
     * A no-op by default; volatile so a logger installed on one thread is seen by resolver calls
     * on others.
     */
    static volatile Logger logger = m -> {};

    interface Logger {
        void log(String message);
    }

    /**
     * Abstraction over HTTP so callers or tests can supply their own transport; cap bounds the
     * body and timeoutMs is the per-request read timeout.
     */
    interface Fetcher {
        Response get(String url, Map<String,String> headers, int cap, int timeoutMs)
            throws Exception;
        Response post(String url, Map<String,String> headers, String body,
                      int cap, int timeoutMs) throws Exception;
    }

    static final class Response {
        final int status; final String body; final String dateHeader; final String contentType;
        Response(int status, String body, String dateHeader, String contentType) {
            this.status = status; this.body = body;
            this.dateHeader = dateHeader; this.contentType = contentType;
        }
    }

    interface NameLookup {
        String[] lookup(String host);
        /**
         * Defaults to false, so lookups such as systemLookup never mark a host as poisoned.
         */
        default boolean poisoned(String host) { return false; }
    }

    static final class Result {
        final String url, referer, origin, via, watchAuth, code, sid;
        /**
         * Absolute expiry in milliseconds, computed as (now + ttl) * 1000, where now is in epoch
         * seconds.
         */
        final long expiresAtMs;
        Result(String url, String referer, String origin, String via,
               String watchAuth, String code, String sid, long expiresAtMs) {
            this.url = url; this.referer = referer; this.origin = origin; this.via = via;
            this.watchAuth = watchAuth; this.code = code; this.sid = sid;
            this.expiresAtMs = expiresAtMs;
        }
    }

    static final class Failure extends Exception {
        final String code, stage;
        /**
         * The message reads "code@stage", for example "UPSTREAM_UNREACHABLE@hop2".
         */
        Failure(String code, String stage) { super(code + "@" + stage); this.code = code; this.stage = stage; }
    }

    private StreamResolver() {}

    /**
     * The deadline comes from the system clock, while now is a separate epoch-seconds value used
     * only for expiry arithmetic.
     */
    static Result resolve(Prefs prefs, Hosts hosts, String id, Fetcher http,
                          NameLookup dns, long now) throws Failure {
        return resolveWithBudget(prefs, hosts, id, http, dns, now,
            System.currentTimeMillis() + RESOLVE_BUDGET_MS);
    }

    // The opt-in server fallback runs only after the on-device path has failed.
    private static Result resolveWithBudget(Prefs prefs, Hosts hosts, String id,
                                            Fetcher http, NameLookup dns, long now,
                                            long deadline) throws Failure {
        try {
            return resolveOnDevice(prefs, hosts, id, http, dns, now, deadline);
        } catch (Failure failure) {
            // The fallback runs only when the preference is exactly "true"; if it returns null,
            // the on-device failure is rethrown unchanged.
            if ("true".equals(prefs.get("server_resolver_fallback"))) {
                Result legacy = legacyResolve(http, id, now);
                if (legacy != null) return legacy;
            }
            throw failure;
        }
    }

    private static Result resolveOnDevice(Prefs prefs, Hosts hosts, String id,
                                          Fetcher http, NameLookup dns, long now,
                                          long deadline) throws Failure {
        // Accepts one to seven digits with no leading zero, so "0", "012" and "12345678" are
        // rejected before any network traffic.
        if (id == null || !id.matches("[1-9][0-9]{0,6}")) throw new Failure("UPSTREAM_CHANGED", "hop1");
        List<String> candidates = poisonAwareOrder(SourceRules.iframeCandidates(
            prefs.get("last_good_iframe_host"), hosts.iframe), dns, deadline);
        // failed is set when a fetch throws or a body is not valid JSON; it later decides between
        // a DNS-block report and a plain unreachable report.
        String embedUrl = null, referer = null;
        String okHost = null; boolean failed = false;
        for (String host : candidates) {
            if (System.currentTimeMillis() > deadline) break;
            String url = "https://" + host + "/api/player.php?id=" + id;
            String hostReferer = "https://" + host + "/ch?id=" + id;
            try {
                Response r = fetchWithRetry(http, url, refererHeaders(hostReferer),
                    HOP1_CAP, deadline);
                // Non-200 answers, such as a 4xx or a 5xx that outlasted retries, skip to the next
                // candidate without marking the run as failed.
                if (r.status != 200) { logger.log("hop1 host=" + host + " status=" + r.status); continue; }
                JSONObject j = new JSONObject(r.body);
                String candidate = j.optString("url", "");
                if (validEmbedUrl(candidate)) {
                    okHost = host;
                    embedUrl = candidate;
                    referer = hostReferer;
                    // The embed URL and its code are stored per id so refresh can re-scrape the
                    // embed page without repeating hop 1.
                    prefs.put("embed_url_" + id, candidate);
                    prefs.put("embed_code_" + id, queryParam(candidate, "code"));
                    logger.log("hop1 host=" + host + " status=200");
                    break;
                }
                logger.log("hop1 host=" + host + " contract rejected");
            } catch (Exception error) {
                failed = true;
                logger.log("hop1 host=" + host + " failed: " + error.getClass().getSimpleName());
            }
        }
        if (okHost == null) {
            // DNS_BLOCKED is reported only if some attempt threw and one of the first two ordered
            // candidates tests as poisoned; otherwise it is UPSTREAM_UNREACHABLE.
            throw new Failure(failed && anyPoisoned(candidates, dns)
                ? "DNS_BLOCKED" : "UPSTREAM_UNREACHABLE", "hop1");
        }
        // Remembering the winning host lets the next resolve start with it and lets refresh build
        // a matching Referer.
        prefs.put("last_good_iframe_host", okHost);
        return resolveEmbed(prefs, hosts, id, embedUrl, referer, http, dns, now, deadline);
    }

    /**
     * Tries three steps in order, each falling through on failure: a stats ping with the old
     * tokens, a re-scrape of the stored embed URL, then a full resolve that may use the server
     * fallback.
     */
    static Result refresh(Prefs prefs, Hosts hosts, Result old, String id,
                          Fetcher http, NameLookup dns, long now) throws Failure {
        // One deadline spans all three steps instead of each stage taking a
        // full budget of its own.
        long deadline = System.currentTimeMillis() + RESOLVE_BUDGET_MS;
        // The ping needs tokens from an earlier embed scrape; results from the server fallback
        // carry empty watchAuth and code, so they skip to the re-scrape.
        if (old != null && !old.watchAuth.isEmpty() && !old.code.isEmpty()) {
            try {
                // The ping goes to the host that served the embed page, taken from the stored
                // origin.
                String url = "https://" + hostOf(old.origin) + "/stats_ping.php";
                String body = "watchAuth=" + enc(old.watchAuth) + "&code=" + enc(old.code)
                    + "&sid=" + enc(old.sid) + "&watch=1&p2p=0&http=1";
                Map<String,String> headers = refererHeaders(old.referer);
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                // A fixed 6 s timeout with no retry keeps a failed ping cheap before the heavier
                // steps.
                Response r = http.post(url, headers, body, PING_CAP, 6000);
                if (r.status == 200) {
                    JSONObject j = new JSONObject(r.body);
                    String src = j.optString("src", "");
                    // An empty src or one outside the media host list falls through to the
                    // re-scrape instead of failing.
                    if (!src.isEmpty() && SourceRules.isMediaUrl(src, hosts.media)) {
                        long ttl = ttlSeconds(src, r.dateHeader, now);
                        logger.log("renew ok stage=stats_ping bytes=" + r.body.length());
                        // The refreshed result keeps the old Referer, origin and tokens; only the
                        // URL and expiry change.
                        return new Result(src, old.referer, old.origin, "stats_ping",
                            old.watchAuth, old.code, old.sid, (now + ttl) * 1000);
                    }
                }
            } catch (Exception error) {
                logger.log("stats_ping failed: " + error.getClass().getSimpleName());
            }
        }
        // Re-scrape the stored embed URL when it is still valid.
        String embedUrl = prefs.get("embed_url_" + id);
        if (embedUrl != null && validEmbedUrl(embedUrl)) {
            String host = prefs.get("last_good_iframe_host");
            // If no valid iframe host is stored, the Referer falls back to the first default
            // iframe host.
            if (!SourceRules.validHostName(host)) host = SourceRules.IFRAME_DEFAULT[0];
            String referer = "https://" + host + "/ch?id=" + id;
            try {
                return resolveEmbed(prefs, hosts, id, embedUrl, referer, http, dns, now, deadline);
            } catch (Failure f) { logger.log("embed re-scrape failed: " + f.code); }
        }
        return resolveWithBudget(prefs, hosts, id, http, dns, now, deadline);
    }

    /**
     * Runs hop 2: it fetches the embed page from the first alias that answers 200, extracts the
     * media URL and tokens, and records which host worked.
     */
    private static Result resolveEmbed(Prefs prefs, Hosts hosts, String id, String embedUrl,
                                       String referer, Fetcher http, NameLookup dns, long now,
                                       long deadline) throws Failure {
        String embedHost = hostOf(embedUrl);
        // Aliases that share an IP with the embed host come first, with poisoned-looking ones
        // pushed to the end.
        List<String> aliases = poisonAwareOrder(embedAliases(embedHost,
            prefs.get("last_good_embed_host"), prefs.get("alias_" + embedHost),
            hosts.embed, dns, deadline), dns, deadline);
        Response ok = null; String okHost = null;
        for (String host : aliases) {
            if (System.currentTimeMillis() > deadline) break;
            // Only the authority changes, so the path and query, including the code parameter, are
            // sent to every alias.
            String url = swapHost(embedUrl, host);
            try {
                Response r = fetchWithRetry(http, url, refererHeaders(referer),
                    HOP2_CAP, deadline);
                // Any status other than 200 moves on to the next alias; only the first 200 is
                // parsed.
                if (r.status == 200) { ok = r; okHost = host; break; }
                logger.log("hop2 host=" + host + " status=" + r.status);
            } catch (Exception error) {
                logger.log("hop2 host=" + host + " failed: " + error.getClass().getSimpleName());
            }
        }
        if (ok == null) throw new Failure("UPSTREAM_UNREACHABLE", "hop2");
        // May throw UNSUPPORTED_MEDIA or CONFIG_MISSING, and these end hop 2 without trying other
        // aliases.
        String media = parseMediaUrl(ok.body, hosts.media);
        String code = queryParam(embedUrl, "code");
        String configJson = parseConfigJson(ok.body);
        String watchAuth = "";
        if (configJson != null) {
            try {
                JSONObject config = new JSONObject(configJson);
                watchAuth = config.optString("watchAuth", "");
                String configCode = config.optString("code", "");
                // A code in the page config overrides the one in the embed URL query.
                if (!configCode.isEmpty()) code = configCode;
            } catch (Exception ignored) {}
        }
        String origin = "https://" + okHost;
        String via = okHost.equalsIgnoreCase(embedHost) ? "direct" : "alias";
        long ttl = ttlSeconds(media, ok.dateHeader, now);
        // A random 16-character hex session id; a refresh reuses it in the stats ping.
        String sid = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        prefs.put("last_good_embed_host", okHost);
        // An alias is learned per embed host only when a different host answered, so the next run
        // tries it early.
        if (!okHost.equalsIgnoreCase(embedHost)) prefs.put("alias_" + embedHost, okHost);
        logger.log("hop2 host=" + okHost + " bytes=" + ok.body.length() + " via=" + via);
        logger.log("media host=" + hostOf(media) + " ttl=" + ttl);
        return new Result(media, origin + "/", origin, via, watchAuth,
            code == null ? "" : code, sid, (now + ttl) * 1000);
    }

    static List<String> embedAliases(String embedHost, String lastGood, String learned,
                                     List<String> hosts, NameLookup dns) {
        return embedAliases(embedHost, lastGood, learned, hosts, dns,
            System.currentTimeMillis() + RESOLVE_BUDGET_MS);
    }

    static List<String> embedAliases(String embedHost, String lastGood, String learned,
                                     List<String> hosts, NameLookup dns, long deadline) {
        List<String> candidates = SourceRules.embedCandidates(lastGood, learned, hosts);
        String declared = SourceRules.validHostName(embedHost)
            ? embedHost.toLowerCase(Locale.ROOT) : null;
        // When the declared host is new and the list is longer than five, the list is cut to five
        // so the declared host becomes the sixth; for example, eight candidates become five plus
        // the declared one.
        if (declared != null && !candidates.contains(declared) && candidates.size() > 5) {
            candidates = candidates.subList(0, 5);
        }
        // LinkedHashSet removes duplicates but keeps order, so the declared host lands at the end
        // unless it was already present.
        LinkedHashSet<String> unique = new LinkedHashSet<>(candidates);
        if (declared != null) unique.add(declared);
        // Lookups are skipped when fewer than 4 s remain; with no base addresses, every candidate
        // is kept unfiltered.
        String[] baseIps = System.currentTimeMillis() <= deadline - 4000
            ? safeLookup(dns, embedHost) : null;
        List<String> result = new ArrayList<>();
        for (String candidate : unique) {
            if (candidate.equalsIgnoreCase(embedHost)) { result.add(candidate); continue; }
            if (baseIps == null || baseIps.length == 0) { result.add(candidate); continue; }
            // Once under 4 s remain, the remaining candidates are kept without lookup instead of
            // being dropped.
            if (System.currentTimeMillis() > deadline - 4000) { result.add(candidate); continue; }
            String[] ips = safeLookup(dns, candidate);
            // A candidate is kept only if it resolves to at least one of the embed host's
            // addresses: with base {A,B}, a candidate at {B} stays and one at {C} or with a failed
            // lookup is dropped.
            if (ips != null && sharesIp(baseIps, ips)) result.add(candidate);
        }
        // The result is capped at six hosts; the copy detaches it from the backing list.
        return result.size() > 6 ? new ArrayList<>(result.subList(0, 6)) : result;
    }

    /**
     * True when any non-null address appears in both arrays; null on either side gives false.
     */
    static boolean sharesIp(String[] left, String[] right) {
        if (left == null || right == null) return false;
        for (String l : left) for (String r : right)
            if (l != null && l.equals(r)) return true;
        return false;
    }

    private static String[] safeLookup(NameLookup dns, String host) {
        // Any lookup exception becomes null, which embedAliases treats as a failed lookup.
        try { return dns.lookup(host); } catch (Exception ignored) { return null; }
    }

    private static List<String> poisonAwareOrder(List<String> candidates, NameLookup dns,
                                                 long deadline) {
        // Hosts that look poisoned are tried last rather than dropped.
        List<String> clean = new ArrayList<>(); List<String> poisoned = new ArrayList<>();
        for (String host : candidates) {
            // Poison checks stop once fewer than 4 s remain; later hosts count as clean and keep
            // their order.
            boolean dirty = System.currentTimeMillis() <= deadline - 4000
                && safePoisoned(dns, host);
            (dirty ? poisoned : clean).add(host);
        }
        if (!poisoned.isEmpty()) logger.log("dns_poisoned=" + String.join(",", poisoned));
        clean.addAll(poisoned);
        return clean;
    }

    private static boolean anyPoisoned(List<String> candidates, NameLookup dns) {
        // Only the first two candidates are checked, which bounds the extra lookups made while
        // reporting a failure.
        int tested = 0;
        for (String host : candidates) {
            if (tested++ >= 2) break;
            if (safePoisoned(dns, host)) return true;
        }
        return false;
    }

    private static boolean safePoisoned(NameLookup dns, String host) {
        try { return dns.poisoned(host); } catch (Exception ignored) { return false; }
    }

    /**
     * Returns the first {...} object assigned to a window.PP_<name>_CONFIG variable, or null if
     * none is found.
     */
    static String parseConfigJson(String body) {
        if (body == null) return null;
        int from = 0;
        while (true) {
            int at = body.indexOf("window.PP_", from);
            if (at < 0) return null;
            int start = at + "window.PP_".length();
            int end = start;
            while (end < body.length() && isNameChar(body.charAt(end))) end++;
            // The name is read greedily, so "window.PP_A_CONFIGX" yields "A_CONFIGX", which fails
            // the pattern and is skipped.
            String name = body.substring(start, end);
            if (CONFIG_NAME.matcher(name).matches()) {
                int index = end;
                while (index < body.length() && Character.isWhitespace(body.charAt(index))) index++;
                if (index < body.length() && body.charAt(index) == '=') {
                    index++;
                    while (index < body.length() && Character.isWhitespace(body.charAt(index))) index++;
                    if (index < body.length() && body.charAt(index) == '{') {
                        // Counts braces outside double-quoted strings and honors backslash
                        // escapes, so in {"a":"}"} the quoted brace is ignored and the whole
                        // object is returned.
                        int depth = 0; boolean inString = false, escaped = false;
                        for (int i = index; i < body.length(); i++) {
                            char c = body.charAt(i);
                            if (inString) {
                                if (escaped) escaped = false;
                                else if (c == '\\') escaped = true;
                                else if (c == '"') inString = false;
                                continue;
                            }
                            if (c == '"') inString = true;
                            else if (c == '{') depth++;
                            else if (c == '}' && --depth == 0) return body.substring(index, i + 1);
                        }
                    }
                }
            }
            // Searching resumes after this name, so a later PP_ variable can still match; an
            // object with no closing brace falls through to the next occurrence.
            from = end;
        }
    }

    static String parseMediaUrl(String body, List<String> mediaHosts) throws Failure {
        String cfg = parseConfigJson(body);
        if (cfg != null) {
            try {
                JSONObject j = new JSONObject(cfg);
                // src is preferred, with srcBase as the fallback.
                String url = j.optString("src", "");
                if (url.isEmpty()) url = j.optString("srcBase", "");
                if (!url.isEmpty()) {
                    // A config URL outside the media host list is a hard failure and does not fall
                    // back to the HTML scan.
                    if (!SourceRules.isMediaUrl(url, mediaHosts)) throw new Failure("UNSUPPORTED_MEDIA", "hop2");
                    return url;
                }
            } catch (JSONException ignored) {}
        }
        Matcher m = MEDIA_SCAN.matcher(body == null ? "" : body);
        while (m.find()) {
            String url = m.group().replace("\\u0026", "&").replace("&amp;", "&");
            if (SourceRules.isMediaUrl(url, mediaHosts)) return url;
        }
        throw new Failure("CONFIG_MISSING", "hop2");
    }

    static long expiryEpochSec(String url) {
        // Returns 0 when the e parameter is missing or not a number, since parseLong(null) throws
        // too.
        try { return Long.parseLong(queryParam(url, "e")); } catch (Exception ignored) { return 0; }
    }

    /**
     * A URL without an expiry gets 1800 s. Otherwise the remaining time is measured against the
     * server's Date header when present, so the device clock offset does not skew it. The result
     * is clamped to 120–3600 s: expiry 50 s after server time gives 120, and 5000 s after gives
     * 3600.
     */
    static long ttlSeconds(String mediaUrl, String dateHeader, long now) {
        long expiry = expiryEpochSec(mediaUrl);
        if (expiry <= 0) return 30 * 60;
        long server = parseHttpDate(dateHeader);
        long ttl = expiry - (server > 0 ? server : now);
        if (ttl < 120) ttl = 120;
        if (ttl > 3600) ttl = 3600;
        return ttl;
    }

    static long parseHttpDate(String value) {
        if (value == null || value.isEmpty()) return 0;
        try {
            // Parses values such as "Tue, 3 Jun 2008 11:05:30 GMT" into epoch seconds; anything
            // else gives 0.
            return ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
        } catch (Exception ignored) { return 0; }
    }

    static String swapHost(String url, String newHost) {
        int schemeEnd = url.indexOf("://");
        if (schemeEnd < 0) throw new IllegalArgumentException("Not an absolute URL");
        int start = schemeEnd + 3;
        int end = start;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) end++;
        return url.substring(0, start) + newHost + url.substring(end);
    }

    static String hostOf(String url) {
        try { return new URL(url).getHost().toLowerCase(Locale.ROOT); } catch (Exception e) { return ""; }
    }

    /**
     * Returns the raw, undecoded value of the first matching parameter, or null: "...?code=ab&e=9"
     * with "code" gives "ab"; parts without '=' or with an empty name are skipped.
     */
    static String queryParam(String url, String name) {
        if (url == null) return null;
        int q = url.indexOf('?');
        if (q < 0) return null;
        for (String part : url.substring(q + 1).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).equals(name)) return part.substring(eq + 1);
        }
        return null;
    }

    private static boolean isNameChar(char c) {
        return c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_';
    }

    /**
     * Requires https, no user info, the default port or 443, an allowed embed host and an accepted
     * path; a malformed URL gives false.
     */
    private static boolean validEmbedUrl(String value) {
        try {
            URL u = new URL(value);
            return "https".equals(u.getProtocol()) && u.getUserInfo() == null
                && (u.getPort() == -1 || u.getPort() == 443)
                && SourceRules.isEmbedHost(u.getHost())
                && SourceRules.embedPathOk(u.getPath());
        } catch (Exception e) { return false; }
    }

    private static Response fetchWithRetry(Fetcher http, String url, Map<String,String> headers,
                                           int cap, long deadline) throws Exception {
        Exception last = null;
        // Up to three attempts, and none starts after the deadline; 5xx and 429 answers and thrown
        // errors are retried, while other statuses return at once.
        for (int i = 0; i < 3 && System.currentTimeMillis() <= deadline; i++) {
            try {
                Response response = http.get(url, headers, cap, 6000);
                if (response.status < 500 && response.status != 429) return response;
                last = new IOException("HTTP " + response.status);
            } catch (Exception error) {
                last = error;
                // Unknown hosts are not retried.
                if (error instanceof UnknownHostException) break;
            }
            // Waits 300–699 ms between attempts but not after the third; an interrupt restores the
            // flag and stops retrying.
            if (i < 2) {
                try { Thread.sleep(300 + ThreadLocalRandom.current().nextInt(400)); }
                catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
            }
        }
        // If the deadline passed before any attempt, there is no error to rethrow, so a deadline
        // error is thrown.
        throw last != null ? last : new IOException("Deadline exceeded");
    }

    private static Map<String,String> refererHeaders(String referer) {
        Map<String,String> h = new HashMap<>();
        h.put("Referer", referer);
        h.put("Accept", "*/*");
        // Asks for an unencoded body, so the capped reader sees plain text.
        h.put("Accept-Encoding", "identity");
        h.put("User-Agent", UA);
        return h;
    }

    private static String enc(String value) {
        // Form-encodes in UTF-8; the original value is returned if encoding throws.
        try { return URLEncoder.encode(value, "UTF-8"); } catch (Exception e) { return value; }
    }

    /** Opt-in server-side resolver fallback. */
    private static Result legacyResolve(Fetcher http, String id, long now) {
        // Every error, non-200 status or unaccepted URL yields null, so the caller rethrows the
        // on-device failure.
        try {
            Response r = http.get(LEGACY_RESOLVER + id, refererHeaders("https://admin.legacy-resolver.example/"), HOP1_CAP, 8000);
            if (r.status != 200) return null;
            JSONObject j = new JSONObject(r.body);
            String url = j.optString("url", "");
            if (!SourceRules.isMediaUrl(url, null)) return null;
            String origin = j.optString("origin", "https://matchli.st");
            String referer = j.optString("referer", origin + "/");
            long ttl = ttlSeconds(url, r.dateHeader, now);
            logger.log("via=server (opt-in legacy fallback)");
            // Results from this path have empty watchAuth, code and sid, so refresh skips the
            // stats ping for them.
            return new Result(url, referer, origin, "server", "", "", "", (now + ttl) * 1000);
        } catch (Exception e) { return null; }
    }

    static Fetcher systemFetcher() {
        return new Fetcher() {
            @Override public Response get(String url, Map<String,String> headers, int cap, int timeoutMs) throws Exception {
                return execute(url, headers, null, cap, timeoutMs);
            }
            @Override public Response post(String url, Map<String,String> headers, String body, int cap, int timeoutMs) throws Exception {
                return execute(url, headers, body, cap, timeoutMs);
            }
        };
    }

    private static Response execute(String url, Map<String,String> headers, String body,
                                    int cap, int timeoutMs) throws Exception {
        // Redirects are followed by hand, up to five hops, so each target can be checked before it
        // is requested.
        for (int hop = 0; hop < 5; hop++) {
            URL u = new URL(url);
            if (!"https".equals(u.getProtocol()) || u.getUserInfo() != null
                || u.getPort() != -1 && u.getPort() != 443) throw new IOException("HTTPS required");
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setInstanceFollowRedirects(false);
            // The connect timeout is capped at 3 s, while the read timeout uses the full
            // timeoutMs.
            c.setConnectTimeout(Math.min(timeoutMs, 3000));
            c.setReadTimeout(timeoutMs);
            c.setUseCaches(false);
            for (Map.Entry<String,String> e : headers.entrySet()) c.setRequestProperty(e.getKey(), e.getValue());
            // A non-null body makes this a POST; on a redirect the loop sends the same body and
            // method again to the new URL.
            if (body != null) {
                c.setRequestMethod("POST"); c.setDoOutput(true);
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                c.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = c.getOutputStream()) { out.write(bytes); }
            }
            int status = c.getResponseCode();
            if (status >= 300 && status < 400) {
                String location = c.getHeaderField("Location");
                // The redirect body is drained before moving on so the connection can be released.
                drain(c);
                if (location == null) throw new IOException("Redirect without Location");
                URL next = new URL(u, location);
                if (!"https".equals(next.getProtocol()) || next.getUserInfo() != null
                    || next.getPort() != -1 && next.getPort() != 443) throw new IOException("Redirect rejected");
                // A redirect may stay on the same host or go to a host SourceRules accepts as part
                // of the family; any other target is refused.
                if (!next.getHost().equalsIgnoreCase(u.getHost()) && !SourceRules.inFamily(next.getHost())) {
                    throw new IOException("Redirect rejected");
                }
                url = next.toString();
                continue;
            }
            // Error statuses are read from the error stream, so 4xx and 5xx bodies are returned as
            // responses instead of thrown.
            InputStream stream = status >= 400 ? c.getErrorStream() : c.getInputStream();
            String text;
            if (stream != null) {
                try { text = readCapped(stream, cap); }
                finally { try { stream.close(); } catch (Exception ignored) {} }
            } else text = "";
            return new Response(status, text, c.getHeaderField("Date"), c.getContentType());
        }
        throw new IOException("Too many redirects");
    }

    /**
     * Reads at most a small body from both streams; errors, including bodies over 4 KiB, are
     * swallowed because draining is best effort.
     */
    private static void drain(HttpURLConnection connection) {
        try (InputStream stream = connection.getErrorStream()) {
            if (stream != null) readCapped(stream, 4096);
        } catch (Exception ignored) {}
        try (InputStream stream = connection.getInputStream()) {
            if (stream != null) readCapped(stream, 4096);
        } catch (Exception ignored) {}
    }

    static String readCapped(InputStream stream, int cap) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            // The check runs before each write, so the size held in memory never exceeds cap.
            if (out.size() + read > cap) throw new IOException("Response too large");
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static NameLookup systemLookup() {
        // Returns textual IP addresses; an unknown host gives an empty array rather than an
        // exception.
        return host -> {
            try {
                InetAddress[] addresses = InetAddress.getAllByName(host);
                String[] out = new String[addresses.length];
                for (int i = 0; i < addresses.length; i++) out[i] = addresses[i].getHostAddress();
                return out;
            } catch (UnknownHostException e) { return new String[0]; }
        };
    }

    static NameLookup dohLookup(Fetcher http, Prefs prefs) {
        return new NameLookup() {
            @Override public String[] lookup(String host) {
                // DNS-over-HTTPS answers are used first; a null or empty answer falls back to the
                // system resolver.
                String[] answers = DohCheck.lookup(host, http, prefs);
                if (answers != null && answers.length > 0) return answers;
                try { return systemLookup().lookup(host); } catch (Exception e) { return new String[0]; }
            }
            @Override public boolean poisoned(String host) { return DohCheck.poisoned(host, http, prefs); }
        };
    }

    interface Prefs {
        String get(String key);
        void put(String key, String value);
    }

    static final class Hosts {
        final List<String> iframe, embed, media;
        Hosts(List<String> iframe, List<String> embed, List<String> media) {
            this.iframe = iframe; this.embed = embed; this.media = media;
        }
        static Hosts empty() { return new Hosts(new ArrayList<>(), new ArrayList<>(), new ArrayList<>()); }
        static Hosts fromConfig(JSONObject config) {
            return new Hosts(read(config, "iframe_hosts"), read(config, "embed_hosts"), read(config, "media_hosts"));
        }
        private static List<String> read(JSONObject config, String key) {
            // Reads up to 12 distinct hosts, trimmed and lower-cased, dropping invalid names; a
            // missing key gives an empty list.
            List<String> out = new ArrayList<>();
            JSONArray items = config.optJSONArray(key);
            if (items == null) return out;
            for (int i = 0; i < items.length() && out.size() < 12; i++) {
                String host = items.optString(i, "").trim().toLowerCase(Locale.ROOT);
                if (SourceRules.validHostName(host) && !out.contains(host)) out.add(host);
            }
            return out;
        }
    }

}
