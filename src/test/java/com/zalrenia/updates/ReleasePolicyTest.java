/*
 * Pins down ReleasePolicy's rules for an update: which package each app key expects, when a
 * version code is worth offering, and how a manifest's download URL is checked and turned into one
 * canonical https URL.
 */
package com.zalrenia.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReleasePolicyTest {
    static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    static final String CANONICAL = "https://portal.example/edu/portal/downloads/oxenDers-debug.apk?v=1.1-0123456789ab";

    /**
     * App key oxenDers, version code 2 and 4096 bytes are fixed, and the one-argument form fills
     * in a release that passes, so each case changes only the URL.
     */
    static String resolve(String packageName, String filename, String version, String sha, String url) {
        return ReleasePolicy.resolveDownloadUrl("oxenDers", packageName, filename, version, 2, 4096, sha, url);
    }

    static String resolve(String url) {
        return resolve("com.zalrenia.ders", "oxenDers-debug.apk", "1.1", SHA, url);
    }

    @Test
    public void onlyAStrictlyNewerKnownReleaseIsOffered() {
        assertEquals("com.zalrenia.ders", ReleasePolicy.expectedPackage("oxenDers"));
        assertNull(ReleasePolicy.expectedPackage("oxenBilinmeyen"));
        // A negative first code is refused although 2 is higher, and equal codes never qualify.
        assertTrue(ReleasePolicy.shouldOffer(1, 2));
        assertFalse(ReleasePolicy.shouldOffer(2, 2));
        assertFalse(ReleasePolicy.shouldOffer(-1, 2));
        assertFalse(ReleasePolicy.shouldOffer(0, 0));
    }

    @Test
    public void downloadUrlsAreCheckedAndMadeCanonical() {
        // Relative, root-relative and absolute forms all resolve to CANONICAL; another scheme,
        // host, port, user info or a fragment gives null.
        assertEquals(CANONICAL, resolve("downloads/oxenDers-debug.apk?v=1.1-0123456789ab"));
        assertEquals(CANONICAL, resolve("/edu/portal/downloads/oxenDers-debug.apk?v=1.1-0123456789ab"));
        assertEquals(CANONICAL, resolve(CANONICAL));
        assertNull(resolve("http://portal.example/edu/portal/downloads/oxenDers-debug.apk?v=1.1-0123456789ab"));
        assertNull(resolve("https://evil.example/edu/portal/downloads/oxenDers-debug.apk?v=1.1-0123456789ab"));
        assertNull(resolve("https://portal.example:8443/edu/portal/downloads/oxenDers-debug.apk?v=1.1-0123456789ab"));
        assertNull(resolve("https://u@portal.example/edu/portal/downloads/oxenDers-debug.apk?v=1.1-0123456789ab"));
        assertNull(resolve(CANONICAL + "#x"));
        // The v query must carry the manifest version, so 1.2 and a missing query fail, as do a
        // dot segment and a backslash.
        assertNull(resolve("downloads/oxenDers-debug.apk?v=1.2-0123456789ab"));
        assertNull(resolve("downloads/oxenDers-debug.apk"));
        assertNull(resolve("downloads/../downloads/oxenDers-debug.apk?v=1.1-0123456789ab"));
        assertNull(resolve("downloads\\oxenDers-debug.apk?v=1.1-0123456789ab"));
        String good = "downloads/oxenDers-debug.apk?v=1.1-0123456789ab";
        // The same good URL is refused once another field is off: an unexpected package, another
        // filename, a version with a space, or an uppercase hash.
        assertNull(resolve("com.zalrenia.finans", "oxenDers-debug.apk", "1.1", SHA, good));
        assertNull(resolve("com.zalrenia.ders", "oxenDers.apk", "1.1", SHA, good));
        assertNull(resolve("com.zalrenia.ders", "oxenDers-debug.apk", "1.1 beta", SHA, good));
        assertNull(resolve("com.zalrenia.ders", "oxenDers-debug.apk", "1.1", SHA.toUpperCase(), good));
    }
}
