/*
 * Decides which URLs the WebView may open in the app by parsing them with java.net.URI and
 * checking scheme, host, port and path. trustedUri is the shared gate behind all three non-private
 * checks. inAppUrl further limits paths to the app folder or one attendance entry in the finance
 * folder, and returns a URL rebuilt on the fixed origin.
 */
package com.zalrenia.ders;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;

final class WebViewNavigation {
    static final String SITE_ORIGIN = "https://www.learning-portal.example";
    static final String APP_PATH = "/oxenEdu/oxenDers/";
    private static final String FINANS_PATH = "/oxenEdu/oxenFinans/";
    /**
     * The largest integer a JavaScript number holds exactly, 2^53 − 1; ids above it are refused.
     */
    private static final long MAX_SAFE_INTEGER = 9_007_199_254_740_991L;

    private WebViewNavigation() {
    }

    static boolean isAppUrl(String value) {
        URI uri = trustedUri(value);
        return uri != null && uri.getRawPath().startsWith(APP_PATH);
    }

    static boolean isSiteOrigin(String value) {
        return trustedUri(value) != null;
    }

    /**
     * Permits app paths and one explicit attendance handoff on the site origin,
     * returning the canonical URL, or null for anything else.
     */
    static String inAppUrl(String value) {
        URI uri = trustedUri(value);
        if (uri == null) return null;

        String path = uri.getRawPath();
        // Accepts anything under the app folder, plus the folder itself written without its
        // trailing slash.
        boolean dersApp = path.startsWith(APP_PATH)
            || path.equals(APP_PATH.substring(0, APP_PATH.length() - 1));
        boolean finansApp = path.equals(FINANS_PATH)
            || path.equals(FINANS_PATH + "index.html")
            || path.equals(FINANS_PATH.substring(0, FINANS_PATH.length() - 1));
        // The finance page is allowed only when source is exactly oxenders and groupId passes
        // isSafeId. For example, ?source=oxenders&groupId=42 passes, while a repeated groupId
        // fails because queryParameter returns null.
        boolean attendanceHandoff = finansApp
            && "oxenders".equals(queryParameter(uri, "source"))
            && isSafeId(queryParameter(uri, "groupId"));

        if (!dersApp && !attendanceHandoff) return null;
        if (path.equals(APP_PATH.substring(0, APP_PATH.length() - 1))
            || path.equals(FINANS_PATH.substring(0, FINANS_PATH.length() - 1))) {
            path += "/";
        }
        // The result always starts with SITE_ORIGIN, so a bare-host or :443 URL comes back on the
        // www origin. Query and fragment stay in their raw, still-encoded form.
        return SITE_ORIGIN + path
            + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
            + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment());
    }

    private static URI trustedUri(String value) {
        if (value == null) return null;
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            boolean trustedHost = "www.learning-portal.example".equalsIgnoreCase(host)
                || "learning-portal.example".equalsIgnoreCase(host);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || !trustedHost
                || uri.getRawUserInfo() != null
                || (uri.getPort() != -1 && uri.getPort() != 443)) {
                return null;
            }
            // Dot segments are checked on the decoded path, so an encoded %2e%2e segment is
            // rejected as well as a literal one.
            String path = uri.getPath();
            if (path == null || path.contains("\\")) return null;
            for (String segment : path.split("/")) {
                if (".".equals(segment) || "..".equals(segment)) return null;
            }
            return uri;
        } catch (URISyntaxException ignored) {
            return null;
        }
    }

    /**
     * Decodes both key and value with URLDecoder, so + becomes a space. A key given twice yields
     * null, a key without = yields an empty string, and bad percent-encoding yields null.
     */
    private static String queryParameter(URI uri, String name) {
        if (uri.getRawQuery() == null) return null;
        try {
            String match = null;
            for (String pair : uri.getRawQuery().split("&")) {
                String[] parts = pair.split("=", 2);
                String key = URLDecoder.decode(parts[0], "UTF-8");
                if (name.equals(key)) {
                    if (match != null) return null;
                    match = parts.length < 2 ? "" : URLDecoder.decode(parts[1], "UTF-8");
                }
            }
            return match;
        } catch (IllegalArgumentException | UnsupportedEncodingException ignored) {
            return null;
        }
    }

    /**
     * Allows 1 to 16 digits with no leading zero, so parseLong cannot overflow. For example,
     * 9007199254740992 matches the pattern but exceeds the limit.
     */
    private static boolean isSafeId(String value) {
        return value != null && value.matches("[1-9][0-9]{0,15}")
            && Long.parseLong(value) <= MAX_SAFE_INTEGER;
    }
}
