/*
 * Checks UrlUtils' two URL rules against fixed inputs. isSiteUrl must accept https URLs on the
 * site's hosts, in any letter case, with no user info and on the default port, and reject
 * everything else. canonicalUrl must reduce an exact HOME URL to a short whitelist of query
 * parameters and fall back to HOME itself for any other input.
 */
package app.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The site check and the route kept for resuming after an update. */
public class UrlUtilsTest {
    /**
     * Every canonical result below is either HOME or HOME followed by a query.
     */
    private static final String HOME = "https://artisano.example/artisano/";

    @Test
    public void siteUrlsAreHttpsOnTheSitesHostsWithoutUserInfoOnTheDefaultPort() {
        // Scheme and host compare case-insensitively, and an explicit :443 counts as the default
        // port.
        for (String url : new String[] {HOME, "HTTPS://WWW.Artisano.Example/x?y=1", "https://artisano.example:443/"}) {
            assertTrue(url, UrlUtils.isSiteUrl(url));
        }
        // Each URL here must be refused: plain http, a host that only begins with the site's host,
        // an unlisted subdomain, user info, port 8443, a relative path, the empty string, null,
        // and a URL containing a space.
        for (String url : new String[] {"http://artisano.example/", "https://artisano.example.evil/", "https://evil.artisano.example/",
                "https://me@artisano.example/", "https://artisano.example:8443/", "/artisano/", "", null, "https://artisano.example/a b"}) {
            assertFalse(url, UrlUtils.isSiteUrl(url));
        }
    }

    @Test
    public void canonicalUrlKeepsOnlyListedViewsSectionsAndNumericProfiles() {
        // Trace: token is dropped, view=me and section=payments are kept in that order, and the
        // second view=search is ignored, so the first value of a repeated key wins.
        assertEquals(HOME + "?view=me&section=payments", UrlUtils.canonicalUrl(HOME + "?token=x&view=me&section=payments&view=search"));
        // wallet is not an accepted section, so only the view survives.
        assertEquals(HOME + "?view=me", UrlUtils.canonicalUrl(HOME + "?view=me&section=wallet"));
        // The same section is dropped when the view is search, and the profile is dropped as well.
        assertEquals(HOME + "?view=search", UrlUtils.canonicalUrl(HOME + "?view=search&section=payments&profile=12"));
        // A ten-digit profile number is kept; the next two lines show that a leading zero and an
        // eleven-digit number are both dropped.
        assertEquals(HOME + "?view=profile-reviews&profile=1234567890", UrlUtils.canonicalUrl(HOME + "?view=profile-reviews&profile=1234567890"));
        assertEquals(HOME + "?view=profile", UrlUtils.canonicalUrl(HOME + "?view=profile&profile=012"));
        assertEquals(HOME + "?view=profile", UrlUtils.canonicalUrl(HOME + "?view=profile&profile=12345678901"));
        // Each input collapses to HOME: an unlisted view, a percent-encoded value that is not
        // decoded, a bare key, the www host (which isSiteUrl accepts), a deeper path, a
        // non-default port, http, and the unparsable "::".
        for (String url : new String[] {HOME + "?view=register", HOME + "?view=%6De", HOME, HOME + "?view", "https://www.artisano.example/artisano/?view=me",
                "https://artisano.example/artisano/sub/?view=me", "https://artisano.example:8443/artisano/?view=me", "http://artisano.example/artisano/?view=me", "::"}) {
            assertEquals(url, HOME, UrlUtils.canonicalUrl(url));
        }
    }
}
