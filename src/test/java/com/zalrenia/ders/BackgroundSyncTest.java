package com.zalrenia.ders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.webkit.CookieManager;

import org.robolectric.RuntimeEnvironment;

import com.zalrenia.portal.PortalReplacement;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {
    static final String CSRF = "0123456789abcdef0123456789abcdef";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    final Map<String, PortalReplacement.Session> sessions = new ConcurrentHashMap<>();
    PortalReplacement portal;
    Application app;

    @Before
    public void startPortal() throws Exception {
        sessions.put("token-42", new PortalReplacement.Session(42, 3600));
        portal = new PortalReplacement(443, folder.newFolder("portal"), folder.newFile("releases.json"), sessions);
        app = RuntimeEnvironment.getApplication();
        AppDriver.resetRuntime();
    }

    @After
    public void stopPortal() {
        portal.close();
    }

    static String configure() {
        return "{\"command\":\"configure\",\"ownerId\":42,\"ownerScope\":\"user-42\",\"csrf\":\"" + CSRF + "\"}";
    }

    static JSONObject request(String id, String action) throws Exception {
        return new JSONObject().put("id", id).put("ownerScope", "user-42").put("kind", "request")
                .put("api", "ders").put("action", action);
    }

    @Test
    public void pageCommandsChangeTheQueue() throws Exception {
        AppDriver driver = new AppDriver();
        CookieManager.getInstance().setCookie(AppDriver.APP, "__Host-oxen_session=token-42");
        driver.bridge("backgroundSync", "c0", "{\"command\":\"list\"}");
        assertTrue(driver.awaitScript("\"c0\"").contains("aynı hesapla oturum açın"));
        driver.bridge("backgroundSync", "c1", configure());
        assertTrue(driver.awaitScript("\"c1\"").contains("\\\"configured\\\":true"));

        byte[] body = "{\"notebookId\":7,\"pages\":[1,2,3]}".getBytes("UTF-8");
        JSONObject begin = new JSONObject().put("command", "begin").put("job", request("note-1", "notebook-snapshot"))
                .put("sizeBytes", body.length);
        driver.bridge("backgroundSync", "c2", begin.toString());
        assertTrue(driver.awaitScript("\"c2\"").contains("\\\"status\\\":\\\"staging\\\""));
        String first = android.util.Base64.encodeToString(body, 0, 10, android.util.Base64.NO_WRAP);
        String rest = android.util.Base64.encodeToString(body, 10, body.length - 10, android.util.Base64.NO_WRAP);
        driver.bridge("backgroundSync", "c3", "{\"command\":\"append\",\"jobId\":\"note-1\",\"offset\":0,\"base64\":\"" + first + "\"}");
        assertTrue(driver.awaitScript("\"c3\"").contains("\\\"offset\\\":10"));
        driver.bridge("backgroundSync", "c4", "{\"command\":\"append\",\"jobId\":\"note-1\",\"offset\":10,\"base64\":\"" + android.util.Base64.encodeToString(new byte[30], android.util.Base64.NO_WRAP) + "\"}");
        assertTrue(driver.awaitScript("\"c4\"").contains("Aktarım parçası geçersiz."));
        driver.bridge("backgroundSync", "c5", "{\"command\":\"append\",\"jobId\":\"note-1\",\"offset\":10,\"base64\":\"" + rest + "\"}");
        assertTrue(driver.awaitScript("\"c5\"").contains("\\\"offset\\\":" + body.length));
        driver.bridge("backgroundSync", "c6", "{\"command\":\"commit\",\"jobId\":\"note-1\"}");
        assertTrue(driver.awaitScript("\"c6\"").contains("\\\"status\\\":\\\"pending\\\""));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(driver.activity).getLastRequestedPermission().requestedPermissions[0]);

        driver.bridge("backgroundSync", "c7", "{\"command\":\"list\"}");
        assertTrue(driver.awaitScript("\"c7\"").contains("\\\"jobId\\\":\\\"note-1\\\""));
        driver.bridge("backgroundSync", "c8", "{\"command\":\"hold\",\"jobId\":\"note-1\",\"reason\":\"target-changed\"}");
        assertTrue(driver.awaitScript("\"c8\"").contains("\\\"held\\\":true"));
        assertEquals("blocked", job(app, "note-1").getString("status"));
        driver.bridge("backgroundSync", "c9", "{\"command\":\"retry\",\"jobId\":\"note-1\"}");
        assertTrue(driver.awaitScript("\"c9\"").contains("\\\"retried\\\":true"));
        assertEquals("pending", job(app, "note-1").getString("status"));
        driver.bridge("backgroundSync", "d1", "{\"command\":\"cancel\",\"jobId\":\"note-1\"}");
        assertTrue(driver.awaitScript("\"d1\"").contains("\\\"canceled\\\":true"));
        assertEquals(0, list(app).length());

        AppDriver.stage(app, request("note-2", "notebook-snapshot"), body);
        driver.bridge("backgroundSync", "d2", "{\"command\":\"hold\",\"jobId\":\"note-2\"}");
        driver.awaitScript("\"d2\"");
        driver.bridge("backgroundSync", "d3", "{\"command\":\"acknowledge\",\"jobId\":\"note-2\"}");
        assertTrue(driver.awaitScript("\"d3\"").contains("\\\"acknowledged\\\":true"));
        assertEquals(0, list(app).length());
        driver.bridge("backgroundSync", "d4", "{\"command\":\"pause\"}");
        assertTrue(driver.awaitScript("\"d4\"").contains("\\\"paused\\\":true"));
        driver.bridge("backgroundSync", "d5", begin.toString());
        assertTrue(driver.awaitScript("\"d5\"").contains("401"));
        assertTrue(new File(app.getFilesDir(), "background-sync-v1/owner.json").isFile());
    }

    static JSONArray list(Application app) throws Exception {
        return AppDriver.command(app, "{\"command\":\"list\"}").getJSONArray("jobs");
    }

    static JSONObject job(Application app, String id) throws Exception {
        JSONArray jobs = list(app);
        for (int i = 0; i < jobs.length(); i++) {
            if (id.equals(jobs.getJSONObject(i).getString("jobId"))) return jobs.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void serviceSendsQueuedWorkToThePortal() throws Exception {
        assertTrue(AppDriver.command(app, configure()).getBoolean("ok"));
        byte[] pdf = new byte[1_500_000];
        byte[] video = new byte[1_200_000];
        new Random(1).nextBytes(pdf);
        new Random(2).nextBytes(video);
        AppDriver.stage(app, new JSONObject().put("id", "video-1").put("ownerScope", "user-42").put("kind", "media")
                .put("dependsOn", new JSONArray().put("lesson-1"))
                .put("metadata", new JSONObject().put("lessonId", new JSONObject().put("$dependency", "lesson-1").put("field", "lessonId"))
                        .put("kind", "video").put("sourceId", "src-1").put("mimeType", "video/mp4")
                        .put("sizeBytes", video.length).put("clientUploadId", "client-1")), video);
        AppDriver.stage(app, new JSONObject().put("id", "pdf-1").put("ownerScope", "user-42").put("kind", "source-pdf")
                .put("metadata", new JSONObject().put("notebookId", "nb1").put("documentId", "doc1").put("name", "ders.pdf")
                        .put("size", pdf.length).put("pageCount", 3).put("sha256", BackgroundSyncPolicy.sha256(pdf))), pdf);
        AppDriver.stage(app, request("lesson-1", "teacher-lesson-publish"), "{\"title\":\"Kesirler\"}".getBytes("UTF-8"));

        BackgroundSyncScheduler.schedule(app, true);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundSyncService.class.getName(), start.getComponent().getClassName());
        ServiceController<BackgroundSyncService> service = Robolectric.buildService(BackgroundSyncService.class, start).create().startCommand(0, 1);
        assertEquals("OxenDers eşitleniyor", shadowOf(service.get()).getLastForegroundNotification().extras.getString("android.title"));
        AppDriver.await(() -> shadowOf(service.get()).isStoppedBySelf());

        JSONObject lesson = job(app, "lesson-1"), pdfJob = job(app, "pdf-1"), videoJob = job(app, "video-1");
        assertEquals("completed", lesson.getString("status"));
        assertEquals("completed", pdfJob.getString("status"));
        assertEquals("completed", videoJob.getString("status"));
        long lessonId = lesson.getJSONObject("result").getLong("lessonId");
        assertEquals(lessonId, videoJob.getJSONObject("result").getLong("lessonId"));
        assertArrayEquals(pdf, Files.readAllBytes(new File(portal.root(), "pdf/nb1-doc1").toPath()));
        String uploadId = videoJob.getJSONObject("result").getString("uploadId");
        assertArrayEquals(video, Files.readAllBytes(new File(portal.root(), "media/" + uploadId).toPath()));
        assertFalse(BackgroundSyncRuntime.get(app).pending());
    }
}
