package biz.garritor.test;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Pure host and URL trust checks for the source/extraction layer. Hosts are trusted only when
 * their registrable domain belongs to the known {@link #FAMILY}.
 */
final class SourceRules {
    private SourceRules() {}

    /** Built-in iframe hosts, appended after discovered ones. */
    static final String[] IFRAME_DEFAULT = {"s3.vertex.st", "s2.vertex.st", "embed.vertex.st", "cricfree.vertex.st", "nexa.st"};

    /** Built-in embed hosts, appended after discovered ones. */
    static final String[] EMBED_DEFAULT = {"matchli.st", "watchfa.st"};

    /** Built-in media host. */
    static final String[] MEDIA_DEFAULT = {"hls.lshls.st"};

    /** Registrable sibling domains whose hosts are trusted. */
    static final String[] FAMILY = {
            "vertex.st", "nexa.st", "kora.st", "matchli.st", "watchfa.st",
            "playfa.st", "virazo.sx", "lshls.st", "fsportshdz.xyz",
    };

    /**
     * https on the default port (or 443) with host zicotv.cc or one of its subdomains;
     * userinfo, other ports and lookalikes fail.
     */
    static boolean isZicoMedia(String url) {
        try {
            URI u = URI.create(url);
            String host = u.getHost();
            if (!"https".equalsIgnoreCase(u.getScheme()) || host == null || u.getUserInfo() != null) return false;
            if (u.getPort() != -1 && u.getPort() != 443) return false;
            String h = host.toLowerCase(Locale.ROOT);
            return h.equals("zicotv.cc") || h.endsWith(".zicotv.cc");
        } catch (IllegalArgumentException ignored) { return false; }
    }

    /**
     * Syntactic gate for extra-channel URLs. Unlike {@link #isMediaUrl}, no host family is
     * required: https/http, a host, no userinfo, no control characters, and a parseable URI.
     */
    static boolean isExtraChannelUrl(String url) {
        if (url == null) return false;
        try {
            for (int i = 0; i < url.length(); i++) {
                char c = url.charAt(i);
                if (c < 0x20 || c == 0x7f) return false;   // no raw control characters
            }
            URI u = URI.create(url);
            String scheme = u.getScheme();
            if (!("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) return false;
            if (u.getHost() == null || u.getUserInfo() != null) return false;
            return true;
        } catch (IllegalArgumentException | NullPointerException e) {
            return false;
        }
    }

    /**
     * Registrable domain approximated as the last two labels of the host, without a public
     * suffix list. Returns null for malformed hosts.
     */
    static String registrable(String host) {
        if (host == null) return null;
        String h = host.toLowerCase(Locale.ROOT);
        if (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        if (h.isEmpty() || !h.matches("[a-z0-9.-]+")) return null;
        String[] labels = h.split("\\.");
        if (labels.length < 2) return null;
        for (String label : labels) {
            if (label.isEmpty()) return null;
        }
        return labels[labels.length - 2] + "." + labels[labels.length - 1];
    }

    /** Is this host in the sibling family. */
    static boolean inFamily(String host) {
        String reg = registrable(host);
        if (reg == null) return false;
        for (String f : FAMILY) if (f.equals(reg)) return true;
        return false;
    }

    /** Player frontend host: accepted only if it is in the family. */
    static boolean isPlayerFrontend(String frontendHost, Collection<String> allowedHosts) {
        return inFamily(frontendHost);
    }

    /** Host whose page may declare embeds: family only. */
    static boolean isEmbedHost(String host) {
        return inFamily(host);
    }

    /** Embed paths: `/embedXXXX.php` only. */
    static boolean embedPathOk(String path) {
        return path != null && path.matches("/embed[A-Za-z0-9_-]*\\.php");
    }

    /** Is this URL an https media URL on a family host. */
    static boolean isMediaUrl(String url, Collection<String> mediaSuffixes) {
        try {
            URI u = URI.create(url);
            String host = u.getHost();
            if (!"https".equalsIgnoreCase(u.getScheme()) || host == null) return false;
            if (u.getUserInfo() != null) return false;
            if (u.getPort() != -1 && u.getPort() != 443) return false;
            return inFamily(host);
        } catch (IllegalArgumentException | NullPointerException e) {
            return false;
        }
    }

    /**
     * Iframe-tier candidate hostnames in trust order: up to 4 sticky/discovered family hosts, then
     * the built-in defaults, capped at 6 in total.
     */
    static List<String> iframeCandidates(String stickyHost, Collection<String> discovered) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        addIfFamily(out, stickyHost);
        addAllFamily(out, discovered);
        List<String> capped = capped(out, 4);
        LinkedHashSet<String> ordered = new LinkedHashSet<>(capped);
        for (String d : IFRAME_DEFAULT) ordered.add(d);
        return capped(ordered, 6);
    }

    /**
     * Embed fallback candidates in trust order: sticky host, declaring host, discovered hosts
     * (up to 4 family hosts), then the built-in defaults, capped at 6 in total.
     */
    static List<String> embedCandidates(String stickyHost, String declaringHost, Collection<String> discovered) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        addIfFamily(out, stickyHost);
        addIfFamily(out, declaringHost);
        addAllFamily(out, discovered);
        LinkedHashSet<String> ordered = new LinkedHashSet<>(capped(out, 4));
        for (String d : EMBED_DEFAULT) ordered.add(d);
        return capped(ordered, 6);
    }

    static boolean validHostName(String host) {
        if (host == null || !host.matches("[A-Za-z0-9.-]+")) return false;
        return inFamily(host);
    }

    private static void addIfFamily(LinkedHashSet<String> out, String host) {
        if (host == null || host.isEmpty() || !inFamily(host)) return;
        out.add(host.toLowerCase(Locale.ROOT));
    }

    private static void addAllFamily(LinkedHashSet<String> out, Collection<String> hosts) {
        if (hosts == null) return;
        for (String h : hosts) addIfFamily(out, h);
    }

    private static List<String> capped(LinkedHashSet<String> in, int max) {
        List<String> l = new ArrayList<>(in);
        return l.size() <= max ? l : new ArrayList<>(l.subList(0, max));
    }
}
