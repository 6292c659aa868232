/*
 * Holds the fixed manifest URL and decides which manifest entries may be offered and where they
 * download from. expectedPackage maps each known app key to one package name, and both the
 * installed-version lookup and resolveDownloadUrl depend on that mapping. shouldOffer compares
 * version codes. resolveDownloadUrl validates an entry's fields and download link, then returns a
 * URL rebuilt from fixed parts rather than the manifest string itself.
 */
package com.zalrenia.updates;

import java.net.URI;
import java.net.URISyntaxException;

public final class ReleasePolicy {
  public static final String MANIFEST_URL =
      "https://portal.example/edu/portal/downloads/releases.json";
  private static final String HOST = "portal.example";
  private static final String PORTAL_URL = "https://portal.example/edu/portal/";
  private static final String DOWNLOAD_PATH = "/edu/portal/downloads/";

  private ReleasePolicy() {}

  /**
   * Any other key, including null, gives null, which blocks both the installed-version lookup and
   * download resolution.
   */
  public static String expectedPackage(final String appKey) {
    if ("oxenTest".equals(appKey)) return "com.zalrenia.test";
    if ("oxenDers".equals(appKey)) return "com.zalrenia.ders";
    if ("oxenFinans".equals(appKey)) return "com.zalrenia.finans";
    if ("oxenOgrenci".equals(appKey)) return "com.zalrenia.ogrenci";
    if ("oxenKoc".equals(appKey)) return "com.zalrenia.koc";
    if ("oxenKasa".equals(appKey)) return "com.zalrenia.kasa";
    return null;
  }

  /**
   * Example: installed 41 and manifest 42 gives an offer; 42 against 42, or an installed value of
   * -1, does not.
   */
  public static boolean shouldOffer(final long installedVersionCode, final long manifestVersionCode) {
    return installedVersionCode >= 0
        && manifestVersionCode > 0
        && manifestVersionCode > installedVersionCode;
  }

  // Accepts only the expected APK on the portal host and returns its canonical download URL.
  public static String resolveDownloadUrl(
      final String appKey,
      final String manifestPackage,
      final String filename,
      final String version,
      final long versionCode,
      final long bytes,
      final String sha256,
      final String manifestDownloadUrl) {
    final String expectedPackage = expectedPackage(appKey);
    // For example, appKey "oxenTest" requires the filename "oxenTest-debug.apk".
    final String expectedFilename = appKey + "-debug.apk";
    if (expectedPackage == null
        || !expectedPackage.equals(manifestPackage)
        || !expectedFilename.equals(filename)
        || versionCode <= 0
        || bytes <= 0
        || version == null
        || version.length() > 40
        || !version.matches("[0-9]+(?:[._-][0-9A-Za-z]+)*")
        || sha256 == null
        || !sha256.matches("[0-9a-f]{64}")
        || manifestDownloadUrl == null
        || manifestDownloadUrl.length() > 2048
        || manifestDownloadUrl.indexOf('\\') >= 0) {
      return null;
    }

    try {
      final URI input = new URI(manifestDownloadUrl);
      final String rawPath = input.getRawPath();
      if (rawPath == null
          || (!rawPath.equals("downloads/" + filename)
              && !rawPath.equals(DOWNLOAD_PATH + filename))) {
        return null;
      }

      // Resolving against PORTAL_URL turns "downloads/x" into "/edu/portal/downloads/x", while an
      // absolute URL keeps its own host for the checks below.
      final URI resolved = new URI(PORTAL_URL).resolve(input);
      // Example: version 1.4.2 with a sha256 starting abcdef012345 needs the query
      // "v=1.4.2-abcdef012345".
      final String expectedQuery = "v=" + version + "-" + sha256.substring(0, 12);
      if (!"https".equals(resolved.getScheme())
          || !HOST.equalsIgnoreCase(resolved.getHost())
          || (resolved.getPort() != -1 && resolved.getPort() != 443)
          || resolved.getRawUserInfo() != null
          || resolved.getRawFragment() != null
          || !resolved.getRawPath().equals(DOWNLOAD_PATH + filename)
          || !expectedQuery.equals(resolved.getRawQuery())) {
        return null;
      }
      // Built only from constants and validated parts, so no other text from the manifest string
      // reaches the caller.
      return "https://" + HOST + DOWNLOAD_PATH + filename + "?" + expectedQuery;
    } catch (final URISyntaxException | IllegalArgumentException ignored) {
      return null;
    }
  }
}
