package com.zalrenia.ders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobParameters;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.webkit.CookieManager;

import org.robolectric.RuntimeEnvironment;

import com.zalrenia.portal.PortalReplacement;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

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
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {
    static final String CSRF = "0123456789abcdef0123456789abcdef";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    final AtomicInteger requests = new AtomicInteger();
    volatile Runnable onRequest = () -> { };
    /** The portal's sessions; each API request looks its session up here, which lets a test step in. */
    final Map<String, PortalReplacement.Session> sessions = new ConcurrentHashMap<>() {
        @Override
        public PortalReplacement.Session get(Object token) {
            requests.incrementAndGet();
            onRequest.run();
            return super.get(token);
        }
    };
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

    static JSONObject pdf(String id, String document, byte[] pdf) throws Exception {
        return new JSONObject().put("id", id).put("ownerScope", "user-42").put("kind", "source-pdf")
                .put("metadata", new JSONObject().put("notebookId", "nb1").put("documentId", document).put("name", "ders.pdf")
                        .put("size", pdf.length).put("pageCount", 3).put("sha256", BackgroundSyncPolicy.sha256(pdf)));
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
        AppDriver.stage(app, pdf("pdf-1", "doc1", pdf), pdf);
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

    boolean runJob() {
        BackgroundSyncJobService jobs = Robolectric.buildService(BackgroundSyncJobService.class).create().get();
        assertTrue(jobs.onStartJob(new JobParameters(null, null, 810401, new PersistableBundle(), new Bundle(),
                null, 0, false, false, false, null, null, null)));
        AppDriver.await(() -> shadowOf(jobs).getIsJobFinished());
        return shadowOf(jobs).getIsRescheduleNeeded();
    }

    @Test
    public void jobServiceDrainsBacksOffAndPauses() throws Exception {
        AppDriver.command(app, configure());
        byte[] note = "{\"notebookId\":7}".getBytes("UTF-8");
        AppDriver.stage(app, request("note-1", "notebook-snapshot"), note);
        assertFalse(runJob());
        assertEquals(1, job(app, "note-1").getJSONObject("result").getLong("serverRevision"));

        AppDriver.stage(app, request("note-2", "notebook-snapshot"), note);
        portal.close();
        assertTrue(runJob());
        assertEquals("pending", job(app, "note-2").getString("status"));

        sessions.clear();
        portal = new PortalReplacement(443, portal.root(), folder.newFile("none.json"), sessions);
        assertFalse(runJob());
        assertEquals("paused", job(app, "note-2").getString("status"));
        assertTrue(AppDriver.command(app, "{\"command\":\"list\"}").getBoolean("ok"));
        assertFalse(AppDriver.command(app, "{\"command\":\"commit\",\"jobId\":\"note-2\"}").getBoolean("ok"));
    }

    static void nextTry(File record, long at) {
        try {
            JSONObject entry = new JSONObject(new String(Files.readAllBytes(record.toPath()), "UTF-8"));
            Files.write(record.toPath(), entry.put("nextTryAt", at).toString().getBytes("UTF-8"));
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    @Test
    public void aRequestOvertakesALongUploadThatResumesFromTheServerOffset() throws Exception {
        AppDriver.command(app, configure());
        byte[] pdf = new byte[2_500_000];
        new Random(3).nextBytes(pdf);
        AppDriver.stage(app, pdf("pdf-2", "doc2", pdf), pdf);
        AppDriver.stage(app, request("late-1", "lesson-save"), "{\"a\":1}".getBytes("UTF-8"));
        File record = new File(app.getFilesDir(), "background-sync-v1/"
                + BackgroundSyncPolicy.sha256("late-1".getBytes("UTF-8")) + ".json");
        nextTry(record, Long.MAX_VALUE);
        File held = new File(portal.root(), "pdf/nb1-doc2");
        AtomicLong heldWhenOvertaken = new AtomicLong(-1);
        requests.set(0);
        onRequest = () -> {
            // Requests 1 to 4: core me, ders session, the PDF's init, its first chunk.
            if (requests.get() == 4) nextTry(record, 0);
            if (new File(portal.root(), "requests").exists()) heldWhenOvertaken.compareAndSet(-1, held.length());
        };
        assertFalse(BackgroundSyncRuntime.get(app).drain(60_000, pending -> { }));
        assertEquals(1_048_576, heldWhenOvertaken.get());
        assertEquals("completed", job(app, "late-1").getString("status"));
        assertEquals("completed", job(app, "pdf-2").getString("status"));
        assertArrayEquals(pdf, Files.readAllBytes(held.toPath()));
    }

    @Test
    public void aLeaseThatRunsOutPausesTheAccount() throws Exception {
        AppDriver.command(app, configure());
        byte[] pdf = new byte[1_500_000];
        AppDriver.stage(app, pdf("pdf-3", "doc3", pdf), pdf);
        requests.set(0);
        onRequest = () -> {
            if (requests.get() == 4) ShadowSystemClock.advanceBy(Duration.ofHours(6));
        };
        assertFalse(BackgroundSyncRuntime.get(app).drain(60_000, pending -> { }));
        JSONObject entry = job(app, "pdf-3");
        assertEquals("paused", entry.getString("status"));
        assertEquals(401, entry.getInt("httpStatus"));
    }

    @Test
    public void anUnparsableReplyLeavesTheWorkPending() throws Exception {
        AppDriver.command(app, configure());
        AppDriver.stage(app, request("note-3", "notebook-snapshot"), "{\"notebookId\":3}".getBytes("UTF-8"));
        portal.close();
        HttpsServer maintenance = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 4);
        maintenance.setHttpsConfigurator(new HttpsConfigurator(PortalReplacement.tls()));
        maintenance.createContext("/", exchange -> {
            byte[] page = "<html>Bakım</html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        maintenance.start();
        try {
            assertTrue(BackgroundSyncRuntime.get(app).drain(60_000, pending -> { }));
        } finally {
            maintenance.stop(0);
        }
        assertEquals("pending", job(app, "note-3").getString("status"));
        portal = new PortalReplacement(443, portal.root(), folder.newFile("none.json"), sessions);
    }
}
