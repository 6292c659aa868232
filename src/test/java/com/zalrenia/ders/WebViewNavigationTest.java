/*
 * Fixes by example which URLs WebViewNavigation accepts as the app's own, and how inAppUrl
 * rewrites an accepted one into canonical form, including the single handoff URL into oxenFinans.
 */
package com.zalrenia.ders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WebViewNavigationTest {
    static final String APP = "https://www.learning-portal.example/oxenEdu/oxenDers/";
    static final String FINANS = "https://www.learning-portal.example/oxenEdu/oxenFinans/";

    @Test
    public void appUrlsAreTrustedOnlyOnTheSiteOrigin() {
        assertTrue(WebViewNavigation.isAppUrl(APP + "ders/5?x=1#a"));
        assertTrue(WebViewNavigation.isAppUrl("https://learning-portal.example:443/oxenEdu/oxenDers/"));
        assertFalse(WebViewNavigation.isAppUrl("http://www.learning-portal.example/oxenEdu/oxenDers/"));
        assertFalse(WebViewNavigation.isAppUrl("https://www.learning-portal.example.evil/oxenEdu/oxenDers/"));
        assertFalse(WebViewNavigation.isAppUrl("https://www.learning-portal.example:8443/oxenEdu/oxenDers/"));
        assertFalse(WebViewNavigation.isAppUrl("https://u:p@www.learning-portal.example/oxenEdu/oxenDers/"));
        assertFalse(WebViewNavigation.isAppUrl(APP + "../oxenFinans/"));
        assertFalse(WebViewNavigation.isAppUrl(APP + "%2E%2E/oxenFinans/"));
        assertFalse(WebViewNavigation.isAppUrl(APP + "%5C"));
        assertFalse(WebViewNavigation.isAppUrl("https://www.learning-portal.example/oxenEdu/oxenFinans/"));
        assertFalse(WebViewNavigation.isAppUrl(null));
        assertTrue(WebViewNavigation.isSiteOrigin("https://www.learning-portal.example"));
    }

    @Test
    public void inAppUrlsAreMadeCanonical() {
        // Adds the missing trailing slash and www, lowercases the host, and keeps path, query and
        // fragment; another host gives null.
        assertEquals(APP, WebViewNavigation.inAppUrl("https://learning-portal.example/oxenEdu/oxenDers"));
        assertEquals(APP + "a?b=1#c", WebViewNavigation.inAppUrl("https://LEARNING-PORTAL.example/oxenEdu/oxenDers/a?b=1#c"));
        assertNull(WebViewNavigation.inAppUrl("https://example.org/oxenEdu/oxenDers/"));
    }

    @Test
    public void theAttendanceHandoffNeedsItsSourceAndOneSafeGroup() {
        // Allowed only for the root or index.html of oxenFinans, with source=oxenders and one
        // groupId in either order. The id must be decimal with no leading zero and at most 2^53 −
        // 1 (9007199254740991), so one more than that, 012, a repeated groupId, another source, no
        // source or another path such as rapor each give null.
        assertEquals(FINANS + "?source=oxenders&groupId=12",
                WebViewNavigation.inAppUrl("https://www.learning-portal.example/oxenEdu/oxenFinans?source=oxenders&groupId=12"));
        assertEquals(FINANS + "index.html?groupId=9007199254740991&source=oxenders",
                WebViewNavigation.inAppUrl(FINANS + "index.html?groupId=9007199254740991&source=oxenders"));
        assertNull(WebViewNavigation.inAppUrl(FINANS + "?source=oxenders&groupId=9007199254740992"));
        assertNull(WebViewNavigation.inAppUrl(FINANS + "?source=oxenders&groupId=012"));
        assertNull(WebViewNavigation.inAppUrl(FINANS + "?source=oxenders&groupId=1&groupId=2"));
        assertNull(WebViewNavigation.inAppUrl(FINANS + "?source=other&groupId=1"));
        assertNull(WebViewNavigation.inAppUrl(FINANS + "?groupId=1"));
        assertNull(WebViewNavigation.inAppUrl(FINANS + "rapor?source=oxenders&groupId=1"));
    }
}
