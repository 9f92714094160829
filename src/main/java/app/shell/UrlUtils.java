package app.shell;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Side-effect-free URL checks for the app's single site.
 *
 * <p>A canonical URL keeps only a closed set of views, account sections and
 * numeric profile IDs; all other query parameters are dropped.</p>
 */
public abstract class UrlUtils {
    /** Returns whether a URL is an HTTPS URL of the site, without user info and on the default port. */
    public static boolean isSiteUrl(String url) {
        // Scheme and host compare case-insensitively; a null or relative URL fails and returns
        // false.
        try {
            URI uri = new URI(url);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getRawUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && ("artisano.example".equalsIgnoreCase(uri.getHost())
                    || "www.artisano.example".equalsIgnoreCase(uri.getHost()));
        } catch (Exception invalidUrl) { return false; }
    }
    /** Reduces a URL to the home page or an allowed view with its section and profile parameters. */
    public static String canonicalUrl(String url) {
        try {
            URI uri = new URI(url);
            // Stricter than isSiteUrl: exact-case scheme and host, no www host, and the path must
            // be exactly "/artisano/".
            boolean sameOrigin = "https".equals(uri.getScheme()) && "artisano.example".equals(uri.getHost())
                    && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
            if (!sameOrigin || !"/artisano/".equals(uri.getPath())) {
                return "https://artisano.example/artisano/";
            }
            Map<String, String> parameters = new HashMap<>();
            // An empty query yields one pair without "=", which is skipped; for a repeated key the
            // first value wins; keys and values stay percent-encoded, so an encoded value never
            // matches a listed word.
            for (String pair : (uri.getRawQuery() == null ? "" : uri.getRawQuery()).split("&")) {
                String[] segments = pair.split("=", 2);
                if (segments.length == 2 && !parameters.containsKey(segments[0])) {
                    parameters.put(segments[0], segments[1]);
                }
            }
            String routeView = parameters.getOrDefault("view", "");
            Set<String> allowedViews = new HashSet<>(Arrays.asList("me",
                    "mobile-account", "search", "plans", "payments", "requests", "support",
                    "about", "contact", "activity", "profile", "profile-reviews",
                    "profile-certificates"));
            // Unlisted or missing views fall back to the home page.
            if (!allowedViews.contains(routeView)) {
                return "https://artisano.example/artisano/";
            }
            String canonical = "https://artisano.example/artisano/" + "?view=" + routeView;
            String routeSection = parameters.getOrDefault("section", "");
            if (routeView.equals("me") && Arrays.asList("overview", "profile", "portfolio",
                    "availability", "requests", "reviews", "statistics", "plans", "payments",
                    "documents", "support", "security").contains(routeSection)) {
                canonical += "&section=" + routeSection;
            }
            String encodedProfile = parameters.getOrDefault("profile", "");
            // Only positive numeric profile IDs of up to ten digits are kept.
            if (routeView.startsWith("profile")
                    && encodedProfile.matches("[1-9][0-9]{0,9}")) {
                canonical += "&profile=" + encodedProfile;
            }
            return canonical;
        } catch (Exception invalidUrl) { return "https://artisano.example/artisano/"; }
    }
}
