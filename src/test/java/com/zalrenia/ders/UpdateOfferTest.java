/*
 * Drives the update check the app runs on resume, under Robolectric, against a PortalReplacement
 * on port 443 that serves a release manifest written to a temporary file. Each test writes the
 * manifest, builds an AppDriver and polls for the latest AlertDialog. Accepting the offer must
 * start a view intent for the canonical download URL. Declining it must store the snoozed version
 * code and keep the dialog away after pause and resume. A release for another package must show
 * nothing.
 */
package com.zalrenia.ders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zalrenia.portal.PortalReplacement;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateOfferTest {
    static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    PortalReplacement portal;
    File manifest;

    @Before
    public void startPortal() throws Exception {
        manifest = folder.newFile("releases.json");
        // No sessions are needed, because PortalReplacement answers the GET for
        // /edu/portal/downloads/releases.json from the manifest file before any session check.
        portal = new PortalReplacement(443, folder.newFolder("portal"), manifest, new HashMap<>());
    }

    @After
    public void stopPortal() {
        portal.close();
    }

    void release(String packageName) throws Exception {
        JSONObject release = new JSONObject().put("application_id", packageName).put("version_code", 2)
                .put("version", "1.1").put("filename", "oxenDers-debug.apk").put("bytes", 4096).put("sha256", SHA)
                .put("download_url", "downloads/oxenDers-debug.apk?v=1.1-0123456789ab");
        Files.write(manifest.toPath(), new JSONObject().put("applications",
                new JSONObject().put("oxenDers", release)).toString().getBytes("UTF-8"));
    }

    /** Waits a while for the check that resuming started; the dialog it offers, or null. */
    static AlertDialog offer() throws Exception {
        // Polls for up to 1.5 s in 20 ms steps, so a test that expects null always waits the full
        // time, and a check slower than the deadline reads as no offer.
        long deadline = System.currentTimeMillis() + 1500;
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < deadline) {
            AppDriver.await(() -> true);
            Thread.sleep(20);
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aNewerReleaseIsOfferedAndCanBeSnoozed() throws Exception {
        release("com.zalrenia.ders");
        AppDriver driver = new AppDriver();
        AlertDialog dialog = offer();
        assertEquals("Yeni APK sürümü hazır", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.await(() -> true);
        Intent download = shadowOf(driver.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://portal.example/edu/portal/downloads/oxenDers-debug.apk?v=1.1-0123456789ab",
                download.getDataString());

        // Without the reset, offer() would return the first driver's dialog at once.
        ShadowAlertDialog.reset();
        AppDriver later = new AppDriver();
        offer().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.await(() -> true);
        SharedPreferences preferences = later.activity.getSharedPreferences("oxen_apk_updates", 0);
        // This is version code 2 from release(); the -1 default would show the key was never
        // written.
        assertEquals(2, preferences.getLong("oxenDers.snoozed_code", -1));
        ShadowAlertDialog.reset();
        // The resume starts another check, and with code 2 snoozed it must not offer.
        later.controller.pause().resume();
        assertNull(offer());
    }

    @Test
    public void aReleaseForAnotherPackageIsNotOffered() throws Exception {
        // ReleasePolicyTest shows com.zalrenia.ders as the package expected for oxenDers, so no
        // dialog may follow for this entry.
        release("com.zalrenia.finans");
        new AppDriver();
        assertNull(offer());
    }
}
