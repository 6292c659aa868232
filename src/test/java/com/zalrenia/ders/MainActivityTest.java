/*
 * Tests the main activity, which hosts a WebView behind a status panel. The tests cover the first
 * load and its headers, showing and hiding the panel, state restore and back navigation, error
 * handling with retry, and routing of links to the app, the canonical address or the system. They
 * also cover print links, saving PDFs through the document creator, how the microphone permission
 * is shared between the bridge and the page, native microphone streaming, and file inputs with
 * camera capture. Small fakes of WebResourceRequest, PermissionRequest, FileChooserParams and
 * ValueCallback record what the activity answers, and two Robolectric shadows supply print and
 * chooser parsing.
 */
package com.zalrenia.ders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String APP = AppDriver.APP;

    /**
     * Only the URL and the main-frame flag vary; the rest is a fixed GET with a gesture and no
     * redirect, because the tests branch on just those two.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * The panel is the second child of the WebView's parent.
     */
    static View panel(AppDriver driver) {
        return ((ViewGroup) driver.webView.getParent()).getChildAt(1);
    }

    static String title(AppDriver driver) {
        // The title is the second child of the panel.
        return ((TextView) ((ViewGroup) panel(driver)).getChildAt(1)).getText().toString();
    }

    @Test
    public void opensTheLessonAppBehindThePanel() {
        AppDriver driver = new AppDriver();
        // The first load is the app address with no-cache headers, and the panel covers an
        // invisible WebView until the page finishes.
        assertEquals(APP, driver.page.getLastLoadedUrl());
        assertEquals("no-cache", driver.page.getLastAdditionalHttpHeaders().get("Cache-Control"));
        assertEquals("no-cache", driver.page.getLastAdditionalHttpHeaders().get("Pragma"));
        assertEquals("OxenDers açılıyor", title(driver));
        assertEquals(View.VISIBLE, panel(driver).getVisibility());
        assertEquals(View.INVISIBLE, driver.webView.getVisibility());
        WebViewClient client = driver.page.getWebViewClient();
        client.onPageStarted(driver.webView, APP, null);
        client.onPageFinished(driver.webView, APP);
        assertEquals(View.GONE, panel(driver).getVisibility());
        assertEquals(View.VISIBLE, driver.webView.getVisibility());

        // Saved state carries the history, so a fresh driver built from the bundle reopens the
        // last entry, ders/5.
        driver.page.pushEntryToHistory(APP);
        driver.page.pushEntryToHistory(APP + "ders/5");
        Bundle state = new Bundle();
        driver.controller.saveInstanceState(state);
        assertEquals(APP + "ders/5", new AppDriver(state).webView.getUrl());
        // Back first steps through WebView history and finishes the activity only when no history
        // is left.
        driver.activity.onBackPressed();
        assertEquals(APP, driver.webView.getUrl());
        assertFalse(driver.activity.isFinishing());
        driver.activity.onBackPressed();
        assertTrue(driver.activity.isFinishing());
    }

    @Test
    public void connectionErrorsShowThePanelAndRetryReloads() {
        AppDriver driver = new AppDriver();
        WebViewClient client = driver.page.getWebViewClient();
        String lesson = APP + "ders/5";
        client.onPageStarted(driver.webView, lesson, null);
        // An error on a subresource leaves the opening title; only the main-frame error switches
        // the title once the page finishes.
        client.onReceivedError(driver.webView, request(lesson + "/style.css", false), null);
        assertEquals("OxenDers açılıyor", title(driver));
        client.onReceivedError(driver.webView, request(lesson, true), null);
        client.onPageFinished(driver.webView, lesson);
        assertEquals("Bağlantı kurulamadı", title(driver));
        assertEquals(View.VISIBLE, panel(driver).getVisibility());
        // The retry button is the panel's fourth child and reloads the URL that failed.
        Button retry = (Button) ((ViewGroup) panel(driver)).getChildAt(3);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals("Tekrar dene", retry.getText().toString());
        retry.performClick();
        assertEquals(lesson, driver.page.getLastLoadedUrl());
        assertEquals("OxenDers açılıyor", title(driver));

        // An HTTP error on the main frame switches to the error title straight away.
        client.onReceivedHttpError(driver.webView, request(lesson, true), null);
        assertEquals("Bağlantı kurulamadı", title(driver));
        // After an SSL error on a foreign page, retry loads the app address rather than the
        // foreign URL.
        client.onPageStarted(driver.webView, "https://example.org/", null);
        client.onReceivedSslError(driver.webView, new SslErrorHandler(),
                new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://example.org/#x"));
        assertEquals("Bağlantı kurulamadı", title(driver));
        retry.performClick();
        assertEquals(APP, driver.page.getLastLoadedUrl());
    }

    @Test
    public void linksStayOpenCanonicalOrLeaveForTheSystem() {
        AppDriver driver = new AppDriver();
        WebViewClient client = driver.page.getWebViewClient();
        // App URLs with a query stay in the WebView, while the portal's canonical lesson address
        // is overridden and replaced by a load of APP.
        assertFalse(client.shouldOverrideUrlLoading(driver.webView, request(APP + "ders/5?x=1", true)));
        assertTrue(client.shouldOverrideUrlLoading(driver.webView,
                request("https://learning-portal.example/oxenEdu/oxenDers", true)));
        assertEquals(APP, driver.page.getLastLoadedUrl());
        // The handoff address with exactly this query loads in place without an intent; adding a
        // second groupId sends it to the system as ACTION_VIEW.
        String handoff = "https://www.learning-portal.example/oxenEdu/oxenFinans/?source=oxenders&groupId=12";
        assertFalse(client.shouldOverrideUrlLoading(driver.webView, request(handoff, true)));
        assertNull(shadowOf(driver.activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(driver.webView, request(handoff + "&groupId=13", true)));
        assertEquals(Intent.ACTION_VIEW, shadowOf(driver.activity).getNextStartedActivity().getAction());
        // Foreign main-frame links leave for the system with their own URI, while foreign
        // subframes load in place and start nothing.
        assertTrue(client.shouldOverrideUrlLoading(driver.webView, request("https://example.org/a", true)));
        Intent view = shadowOf(driver.activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.org/a"), view.getData());
        assertFalse(client.shouldOverrideUrlLoading(driver.webView, request("https://example.org/frame", false)));
        assertNull(shadowOf(driver.activity).getNextStartedActivity());
    }

    /** Plays the print spooler that Robolectric lacks, and records what the app asked. */
    @Implements(PrintManager.class)
    public static class PrintSpooler {
        /**
         * Static and shared by every test that uses the shadow, so printLinksPrintThePage clears
         * it first.
         */
        static final List<Object[]> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(new Object[] {name, adapter, attributes});
            return null;
        }
    }

    @Test
    @Config(shadows = PrintSpooler.class)
    public void printLinksPrintThePage() {
        PrintSpooler.jobs.clear();
        AppDriver driver = new AppDriver();
        WebViewClient client = driver.page.getWebViewClient();
        String longTitle = "x".repeat(90);
        // Print titles are trimmed, cut to 80 characters (90 x's become 80), and a blank title
        // falls back to "OxenDers"; each job asks for A4 in colour.
        assertTrue(client.shouldOverrideUrlLoading(driver.webView, request("oxenprint:?title=%20Kesirler%20", true)));
        assertTrue(client.shouldOverrideUrlLoading(driver.webView, request("oxenprint:?title=" + longTitle, true)));
        assertTrue(client.shouldOverrideUrlLoading(driver.webView, request("oxenprint:?title=%20", true)));
        assertEquals(3, PrintSpooler.jobs.size());
        assertEquals("Kesirler", PrintSpooler.jobs.get(0)[0]);
        assertEquals("x".repeat(80), PrintSpooler.jobs.get(1)[0]);
        assertEquals("OxenDers", PrintSpooler.jobs.get(2)[0]);
        PrintAttributes attributes = (PrintAttributes) PrintSpooler.jobs.get(0)[2];
        assertEquals(PrintAttributes.MediaSize.ISO_A4, attributes.getMediaSize());
        assertEquals(PrintAttributes.COLOR_MODE_COLOR, attributes.getColorMode());

        // From a foreign page the print link is still consumed but prints nothing, so the job
        // count stays at three.
        driver.webView.loadUrl("https://example.org/");
        assertTrue(client.shouldOverrideUrlLoading(driver.webView, request("oxenprint:?title=Dis", true)));
        assertEquals(3, PrintSpooler.jobs.size());
    }

    @Test
    public void savePdfWritesTheDecodedBytesToTheChosenFile() throws Exception {
        AppDriver driver = new AppDriver();
        // savePdf opens ACTION_CREATE_DOCUMENT titled with the file name, and the chosen URI then
        // receives the Base64-decoded bytes.
        driver.bridge("savePdf", "JVBERi0xLjQK", "odev.pdf");
        Intent create = shadowOf(driver.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("odev.pdf", create.getStringExtra(Intent.EXTRA_TITLE));
        File target = new File(driver.activity.getCacheDir(), "odev.pdf");
        shadowOf(driver.activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertEquals("%PDF-1.4\n", new String(Files.readAllBytes(target.toPath()), "UTF-8"));

        File other = new File(driver.activity.getCacheDir(), "bozuk.pdf");
        // Bad Base64 starts no chooser, and a late result for the earlier intent writes nothing to
        // the new target.
        driver.bridge("savePdf", "QQ=x", "bozuk.pdf");
        assertNull(shadowOf(driver.activity).getNextStartedActivityForResult());
        shadowOf(driver.activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
        assertFalse(other.exists());
    }

    /**
     * Records how the activity answered the request; grant keeps only the first granted resource.
     */
    static final class AudioRequest extends PermissionRequest {
        final String origin;
        final String[] resources;
        String answer;

        AudioRequest(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] granted) { answer = "grant:" + granted[0]; }
        @Override public void deny() { answer = "deny"; }
    }

    @Test
    public void microphonePermissionIsAskedOnceAndAnswered() {
        AppDriver driver = new AppDriver();
        // An id such as "Bad id" is rejected before any permission prompt.
        driver.bridge("requestMicrophonePermission", "Bad id");
        assertNull(shadowOf(driver.activity).getLastRequestedPermission());
        driver.bridge("requestMicrophonePermission", "mic1");
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(driver.activity).getLastRequestedPermission().requestedPermissions[0]);
        // A second bridge request while the prompt is open is answered false at once.
        driver.bridge("requestMicrophonePermission", "mic2");
        assertTrue(driver.awaitScript("('mic2',false)").contains("oxenDersMicrophonePermissionResult"));
        // The page's own request while the bridge's dialog is up waits for that one answer.
        WebChromeClient chrome = driver.page.getWebChromeClient();
        String site = "https://www.learning-portal.example";
        AudioRequest page = new AudioRequest(site, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // A page request made while the bridge prompt is open is not answered until the user
        // replies, through request code 1003; a denial then goes to both.
        chrome.onPermissionRequest(page);
        assertNull(page.answer);
        driver.answerPermission(Manifest.permission.RECORD_AUDIO, 1003, false);
        driver.awaitScript("('mic1',false)");
        assertEquals("deny", page.answer);

        Object asked = shadowOf(driver.activity).getLastRequestedPermission();
        // A page request with nothing pending opens its own system prompt.
        AudioRequest alone = new AudioRequest(site, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(alone);
        assertNotSame(asked, shadowOf(driver.activity).getLastRequestedPermission());
        driver.answerPermission(Manifest.permission.RECORD_AUDIO, 1003, false);
        assertEquals("deny", alone.answer);

        // With the bridge prompt open, a newer page request denies the older one, and only the
        // latest is granted when the user allows.
        driver.bridge("requestMicrophonePermission", "birlikte1");
        AudioRequest replaced = new AudioRequest(site, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        AudioRequest last = new AudioRequest(site, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(replaced);
        chrome.onPermissionRequest(last);
        assertEquals("deny", replaced.answer);
        assertNull(last.answer);
        driver.answerPermission(Manifest.permission.RECORD_AUDIO, 1003, true);
        driver.awaitScript("('birlikte1',true)");
        assertEquals("grant:" + PermissionRequest.RESOURCE_AUDIO_CAPTURE, last.answer);
        // Once the permission is held, mic3 succeeds at once and the portal origin's audio request
        // is granted directly; a foreign origin and video capture are denied.
        driver.bridge("requestMicrophonePermission", "mic3");
        driver.awaitScript("('mic3',true)");
        AudioRequest granted = new AudioRequest("https://www.learning-portal.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(granted);
        assertEquals("grant:" + PermissionRequest.RESOURCE_AUDIO_CAPTURE, granted.answer);
        AudioRequest foreign = new AudioRequest("https://example.org", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(foreign);
        assertEquals("deny", foreign.answer);
        AudioRequest camera = new AudioRequest("https://www.learning-portal.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(camera);
        assertEquals("deny", camera.answer);
    }

    @Test
    public void nativeMicrophoneStreamsOneSessionAtATime() {
        AppDriver driver = new AppDriver();
        // Without RECORD_AUDIO, starting posts no script.
        driver.bridge("startNativeMicrophone", "n0");
        AppDriver.await(() -> true);
        assertTrue(driver.page.scripts.isEmpty());
        shadowOf(driver.activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        driver.bridge("startNativeMicrophone", "n1");
        driver.awaitScript("oxenDersNativeMicrophoneStarted(\"n1\",true)");
        String chunk = driver.awaitScript("oxenDersNativeAudioChunk(\"n1\"");
        String base64 = chunk.substring(chunk.indexOf(",\"") + 2, chunk.lastIndexOf('"'));
        // A chunk carries Base64 audio that decodes to 3200 bytes.
        assertEquals(3200, android.util.Base64.decode(base64, android.util.Base64.NO_WRAP).length);
        // Only one session runs; n2 is refused while n1 streams.
        driver.bridge("startNativeMicrophone", "n2");
        driver.awaitScript("oxenDersNativeMicrophoneStarted(\"n2\",false)");
        driver.bridge("stopNativeMicrophone", "n1");
        // Keeps retrying n3 until it is accepted, so the stop of n1 need not take effect at once.
        AppDriver.await(() -> {
            driver.bridge("startNativeMicrophone", "n3");
            return driver.script("oxenDersNativeMicrophoneStarted(\"n3\",true)") != null;
        });
        driver.bridge("stopNativeMicrophone", "n3");
        // No stopped callback is recorded right after the stop call.
        assertNull(driver.script("oxenDersNativeMicrophoneStopped"));
    }

    /**
     * An image-only, open-mode chooser whose capture flag selects the camera path.
     */
    static final class Chooser extends WebChromeClient.FileChooserParams {
        final boolean capture;

        Chooser(boolean capture) {
            this.capture = capture;
        }

        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
        @Override public boolean isCaptureEnabled() { return capture; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    /** Plays the WebView provider's reading of a chooser result, which Robolectric lacks. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ChooserResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Yields the single data URI on RESULT_OK with data, otherwise null.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                    ? new Uri[] {data.getData()} : null;
        }
    }

    /**
     * `answered` tells an explicit null answer apart from a callback that was never called.
     */
    static final class Answer implements ValueCallback<Uri[]> {
        final AtomicReference<Uri[]> value = new AtomicReference<>();
        boolean answered;

        @Override public void onReceiveValue(Uri[] uris) {
            answered = true;
            value.set(uris);
        }
    }

    @Test
    @Config(shadows = ChooserResult.class)
    public void fileInputsGetThePickedOrCapturedFile() throws Exception {
        AppDriver driver = new AppDriver();
        WebChromeClient chrome = driver.page.getWebChromeClient();
        Answer picked = new Answer();
        assertTrue(chrome.onShowFileChooser(driver.webView, picked, new Chooser(false)));
        Intent picker = shadowOf(driver.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri file = Uri.parse("content://media/external/images/7");
        shadowOf(driver.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, picked.value.get());

        // Opening a chooser while one is pending answers the earlier callback with null.
        Answer first = new Answer();
        chrome.onShowFileChooser(driver.webView, first, new Chooser(true));
        Answer captured = new Answer();
        chrome.onShowFileChooser(driver.webView, captured, new Chooser(true));
        assertTrue(first.answered);
        assertNull(first.value.get());
        // Drops the intent started for `first` so the next one read is the camera intent for
        // `captured`.
        shadowOf(driver.activity).getNextStartedActivityForResult();
        Intent camera = shadowOf(driver.activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.zalrenia.ders.capture/optical-capture.jpg", output.toString());
        assertEquals(output, camera.getClipData().getItemAt(0).getUri());
        // The camera gets the capture provider URI as output and clip data, with read and write
        // grants.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                camera.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        // The provider accepts writes to the capture file and reports it as image/jpeg.
        try (OutputStream photo = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            photo.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF});
        }
        assertEquals("image/jpeg", RuntimeEnvironment.getApplication().getContentResolver().getType(output));
        // A path that climbs out of the capture location is refused with FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> RuntimeEnvironment.getApplication().getContentResolver()
                .openInputStream(Uri.parse("content://com.zalrenia.ders.capture/../files/owner.json")));
        // A camera result with null data answers with the output URI.
        shadowOf(driver.activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {output}, captured.value.get());

        // This capture result also has null data, but unlike the earlier one no bytes were written
        // for it, and it answers null.
        Answer empty = new Answer();
        chrome.onShowFileChooser(driver.webView, empty, new Chooser(true));
        shadowOf(driver.activity).receiveResult(shadowOf(driver.activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        assertTrue(empty.answered);
        assertNull(empty.value.get());
        Answer cancelled = new Answer();
        chrome.onShowFileChooser(driver.webView, cancelled, new Chooser(false));
        shadowOf(driver.activity).receiveResult(shadowOf(driver.activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.answered);
        assertNull(cancelled.value.get());

        // With checkActivities on, starting an unresolved intent fails, so onShowFileChooser
        // returns false and answers null.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Answer nothing = new Answer();
        assertFalse(chrome.onShowFileChooser(driver.webView, nothing, new Chooser(true)));
        assertTrue(nothing.answered);
        assertNull(nothing.value.get());
    }
}
