package com.zalrenia.ders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The upload queue's rules (BackgroundSyncPolicy) and the store's branches that the jobs rest on. */
public class BackgroundSyncRulesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    static JSONObject request(String id, String... dependsOn) throws Exception {
        return new JSONObject().put("id", id).put("ownerScope", "user-42").put("kind", "request")
                .put("api", "ders").put("action", "lesson-save").put("dependsOn", new JSONArray(Arrays.asList(dependsOn)));
    }

    static JSONObject media(long size) throws Exception {
        return new JSONObject().put("id", "video-1").put("ownerScope", "user-42").put("kind", "media")
                .put("metadata", new JSONObject().put("lessonId", new JSONObject().put("$dependency", "l").put("field", "lessonId"))
                        .put("kind", "video").put("sourceId", 5).put("mimeType", "video/mp4").put("sizeBytes", size)
                        .put("clientUploadId", "c1").put("cookie", "secret"));
    }

    @Test
    public void idsScopesAndOwnersAreChecked() {
        assertEquals("job-1.a:b_c", BackgroundSyncPolicy.id("job-1.a:b_c"));
        for (String bad : Arrays.asList(null, "", "-a", "a b", "ders/../x", "çizim", "a".repeat(129))) {
            assertThrows(IllegalArgumentException.class, () -> BackgroundSyncPolicy.id(bad));
            assertThrows(IllegalArgumentException.class, () -> BackgroundSyncPolicy.scope(bad));
        }
        BackgroundSyncPolicy.owner(9_007_199_254_740_991L, "user-42");
        assertThrows(IllegalArgumentException.class, () -> BackgroundSyncPolicy.owner(0, "user-42"));
        assertThrows(IllegalArgumentException.class, () -> BackgroundSyncPolicy.owner(9_007_199_254_740_992L, "user-42"));
    }

    @Test
    public void jobsAreNormalizedToWhatTheirKindSends() throws Exception {
        JSONObject job = BackgroundSyncPolicy.job(request("r1", "a", "b", "a").put("extra", 1), 10);
        assertEquals(Arrays.asList("a", "b"), BackgroundSyncPolicy.dependencies(job));
        assertFalse(job.has("extra"));
        JSONObject video = BackgroundSyncPolicy.job(media(40_000_000), 40_000_000);
        assertFalse(video.getJSONObject("metadata").has("cookie"));
        assertEquals(BackgroundSyncPolicy.canonical(new JSONObject("{\"b\":[1,{\"d\":2,\"c\":3}],\"a\":\"x\"}")),
                BackgroundSyncPolicy.canonical(new JSONObject("{\"a\":\"x\",\"b\":[1,{\"c\":3,\"d\":2}]}")));
        List<JSONObject> bad = Arrays.asList(request("r1").put("kind", "upload"), request("r1").put("api", "Ders"),
                request("r1").put("api", "ders/../core"), request("r1").put("action", "a b"), request("r1", "r1"),
                request("r1").put("contentType", "a\r\nX: y"), media(5).put("metadata", new JSONObject()));
        for (JSONObject job2 : bad) assertThrows(IllegalArgumentException.class, () -> BackgroundSyncPolicy.job(job2, 5));
        assertThrows(IllegalArgumentException.class, () -> BackgroundSyncPolicy.job(request("r1"), 0));
        assertThrows(IllegalArgumentException.class, () -> BackgroundSyncPolicy.job(request("r1"), 33_554_433));
        assertThrows(IllegalArgumentException.class, () -> BackgroundSyncPolicy.job(media(5), 6));
    }

    @Test
    public void failuresLeaveTheirState() {
        for (int status : new int[] {0, 408, 429, 500, 503}) assertEquals("pending", BackgroundSyncPolicy.failure(status));
        for (int status : new int[] {401, 402, 403}) assertEquals("paused", BackgroundSyncPolicy.failure(status));
        assertEquals("blocked", BackgroundSyncPolicy.failure(409));
        assertEquals("missing", BackgroundSyncPolicy.failure(410));
        for (int status : new int[] {400, 404, 413, 422}) assertEquals("error", BackgroundSyncPolicy.failure(status));
    }

    @Test
    public void referencesAreFilledFromDependencyReceipts() throws Exception {
        BackgroundSyncPolicy.Receipts receipts = id -> new JSONObject().put("lessonId", 77);
        JSONObject body = new JSONObject("{\"items\":[{\"lesson\":{\"$dependency\":\"l\",\"field\":\"lessonId\"}}],\"n\":1}");
        JSONObject resolved = (JSONObject) BackgroundSyncPolicy.resolve(body, Collections.singletonList("l"), receipts, 0);
        assertEquals(77, resolved.getJSONArray("items").getJSONObject(0).getInt("lesson"));
        assertEquals(409, assertThrows(BackgroundSyncTransfer.Failure.class,
                () -> BackgroundSyncPolicy.resolve(body, Collections.singletonList("m"), receipts, 0)).status);
        JSONObject missing = new JSONObject("{\"x\":{\"$dependency\":\"l\",\"field\":\"serverRevision\"}}");
        assertEquals(409, assertThrows(BackgroundSyncTransfer.Failure.class,
                () -> BackgroundSyncPolicy.resolve(missing, Collections.singletonList("l"), receipts, 0)).status);
        Object deep = 1;
        for (int i = 0; i < 40; i++) deep = new JSONArray().put(deep);
        Object tooDeep = deep;
        assertEquals(422, assertThrows(BackgroundSyncTransfer.Failure.class,
                () -> BackgroundSyncPolicy.resolve(tooDeep, Collections.emptyList(), receipts, 0)).status);
    }

    @Test
    public void bodiesAreHashedAlike() throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", BackgroundSyncPolicy.sha256(file));
        assertEquals(BackgroundSyncPolicy.sha256(file), BackgroundSyncPolicy.sha256("abc".getBytes(StandardCharsets.UTF_8)));
    }

    static BackgroundSyncStore staged(File root, JSONObject job, String body) throws Exception {
        BackgroundSyncStore store = new BackgroundSyncStore(root);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        store.begin(job, bytes.length, null);
        store.append(job.getString("id"), 0, bytes, "user-42");
        store.commit(job.getString("id"), "user-42");
        return store;
    }

    @Test
    public void theStoreStagesOnlyWhatWasDeclared() throws Exception {
        BackgroundSyncStore store = new BackgroundSyncStore(folder.newFolder());
        store.begin(request("r1"), 6, BackgroundSyncPolicy.sha256("abcdef".getBytes(StandardCharsets.UTF_8)));
        assertThrows(IllegalArgumentException.class, () -> store.begin(request("r1").put("action", "other"), 6, null));
        store.append("r1", 0, "abc".getBytes(StandardCharsets.UTF_8), "user-42");
        assertEquals(3, store.append("r1", 1, "bc".getBytes(StandardCharsets.UTF_8), "user-42").getLong("offset"));
        assertThrows(IllegalArgumentException.class, () -> store.append("r1", 1, "xy".getBytes(StandardCharsets.UTF_8), "user-42"));
        assertThrows(IllegalArgumentException.class, () -> store.append("r1", 4, "e".getBytes(StandardCharsets.UTF_8), "user-42"));
        assertThrows(IllegalArgumentException.class, () -> store.append("r1", 3, "xyz".getBytes(StandardCharsets.UTF_8), "user-other"));
        assertThrows(IllegalArgumentException.class, () -> store.commit("r1", "user-42"));
        store.append("r1", 3, "xyz".getBytes(StandardCharsets.UTF_8), "user-42");
        assertThrows(IllegalArgumentException.class, () -> store.commit("r1", "user-42"));
        assertThrows(IllegalArgumentException.class, () -> store.acknowledge("r1", "user-42"));
    }

    @Test
    public void cancelTakesDependentsAndRetryTakesTheGraph() throws Exception {
        File root = folder.newFolder();
        BackgroundSyncStore store = staged(root, request("a"), "{}");
        store.begin(request("b", "a"), 2, null);
        store.append("b", 0, "{}".getBytes(StandardCharsets.UTF_8), "user-42");
        store.commit("b", "user-42");
        assertEquals(409, assertThrows(BackgroundSyncTransfer.Failure.class,
                () -> store.cancel("a", "user-42", new JSONArray().put("a"))).status);
        assertEquals(2, store.list("user-42").getJSONArray("jobs").length());

        assertEquals(new JSONArray().put("a").put("b").toString(),
                store.hold("a", "user-42", "source-missing").getJSONArray("jobIds").toString());
        Files.write(new File(root, "retry-intent.json").toPath(),
                "{\"ownerScope\":\"user-42\",\"jobIds\":[\"b\"]}".getBytes(StandardCharsets.UTF_8));
        BackgroundSyncStore restarted = new BackgroundSyncStore(root);
        assertEquals("pending", restarted.get("b").getString("status"));
        assertEquals("blocked", restarted.get("a").getString("status"));
        assertFalse(new File(root, "retry-intent.json").exists());
        assertTrue(restarted.retry("a", "user-42", () -> { }).getBoolean("retried"));
        assertEquals("pending", restarted.get("a").getString("status"));

        restarted.cancel("a", "user-42", new JSONArray().put("b").put("a"));
        assertEquals(0, restarted.list("user-42").getJSONArray("jobs").length());
    }
}
