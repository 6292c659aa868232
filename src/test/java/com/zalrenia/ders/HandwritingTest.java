/*
 * Tests handwriting recognition through the app's JavaScript bridge. Each test builds ink JSON,
 * sends it under an id with `driver.bridge`, waits for the result script for that id, and reads
 * the candidate array out of it. The first test checks that the tr-TR ML Kit model is absent
 * before the first request and downloaded after it, and that different strokes give different top
 * candidates. The second test checks that malformed or oversized ink gets an empty list with an
 * error text. It also checks that requests from a foreign page or after the activity is destroyed
 * post nothing.
 */
package com.zalrenia.ders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModel;
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModelIdentifier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HandwritingTest {
    /**
     * Encodes each stroke as an array of `[x, y, t]` triples under "strokes", on a fixed 400 by
     * 200 canvas; for example, one point `{1, 1, 0}` becomes `"strokes":[[[1,1,0]]]`.
     */
    static String ink(int[][]... strokes) throws Exception {
        JSONArray raw = new JSONArray();
        for (int[][] stroke : strokes) {
            JSONArray points = new JSONArray();
            for (int[] point : stroke) points.put(new JSONArray().put(point[0]).put(point[1]).put(point[2]));
            raw.put(points);
        }
        return new JSONObject().put("strokes", raw).put("width", 400).put("height", 200).toString();
    }

    /**
     * Cuts from the first '[' to the last ']' inclusive, which yields the candidate JSON array of
     * a result call; a script with no '[' makes substring throw.
     */
    static String candidates(String script) {
        return script.substring(script.indexOf('['), script.lastIndexOf(']') + 1);
    }

    @Test
    public void recognizesTheStrokesWithTheTurkishModel() throws Exception {
        DigitalInkRecognitionModel model = DigitalInkRecognitionModel.builder(
                DigitalInkRecognitionModelIdentifier.fromLanguageTag("tr-TR")).build();
        // The model must start absent so the asserts at the end show that the first request
        // downloads it.
        assertFalse(RemoteModelManager.getInstance().isModelDownloaded(model).getResult());
        AppDriver driver = new AppDriver();
        // A vertical stroke followed by a horizontal one; the expected top candidate is "1-".
        driver.bridge("recognizeHandwriting", "ink1", ink(
                new int[][] {{10, 10, 0}, {11, 60, 5}, {10, 110, 9}},
                new int[][] {{30, 60, 20}, {80, 61, 25}, {130, 60, 30}}));
        String first = driver.awaitScript("oxenDersInkRecognitionResult(\"ink1\"");
        // A trailing null argument marks a result with no error.
        assertTrue(first.endsWith(",null)"));
        assertEquals("1-", new JSONArray(candidates(first)).getString(0));
        assertTrue(RemoteModelManager.getInstance().isModelDownloaded(model).getResult());
        // One closed loop, expected to read as "o".
        driver.bridge("recognizeHandwriting", "ink2", ink(
                new int[][] {{50, 10, 0}, {90, 50, 5}, {50, 90, 9}, {10, 50, 13}, {49, 12, 17}}));
        String second = driver.awaitScript("oxenDersInkRecognitionResult(\"ink2\"");
        assertEquals("o", new JSONArray(candidates(second)).getString(0));
        assertNotEquals(candidates(first), candidates(second));
    }

    @Test
    public void badInkForeignPagesAndClosedActivitiesGetNoCandidates() throws Exception {
        AppDriver driver = new AppDriver();
        // A string where a coordinate number belongs makes the ink unreadable, so the candidate
        // list is empty and the error text is set.
        driver.bridge("recognizeHandwriting", "bad1", "{\"strokes\":[[[1,\"x\",0]]],\"width\":1,\"height\":1}");
        assertTrue(driver.awaitScript("\"bad1\"").contains("[],\"Kalem çizgileri okunamadı.\")"));
        // 601 one-point strokes are rejected with the same error text.
        int[][][] many = new int[601][][];
        for (int i = 0; i < many.length; i++) many[i] = new int[][] {{i, i, i}};
        driver.bridge("recognizeHandwriting", "bad2", ink(many));
        assertTrue(driver.awaitScript("\"bad2\"").contains("Kalem çizgileri okunamadı."));

        // ink3 is sent while a foreign page is shown and ink4 after the activity is destroyed, so
        // only the two bad-ink results may be recorded.
        driver.webView.loadUrl("https://example.org/");
        driver.bridge("recognizeHandwriting", "ink3", ink(new int[][] {{1, 1, 0}}));
        driver.webView.loadUrl(AppDriver.APP);
        driver.controller.pause().stop().destroy();
        driver.bridge("recognizeHandwriting", "ink4", ink(new int[][] {{1, 1, 0}}));
        AppDriver.await(() -> true);
        assertEquals(2, driver.page.scripts.size());
    }
}
