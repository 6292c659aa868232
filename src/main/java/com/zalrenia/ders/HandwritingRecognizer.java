/*
 * Turns a JSON payload of pen strokes into handwriting candidates and sends them to the page in
 * the WebView. recognize parses and bounds the strokes and resolves the Turkish digital-ink model.
 * It then checks whether the model is on the device, downloads it if needed, and hands off to
 * process, which runs one recognition and closes its recognizer. Results and errors alike go back
 * through emit, tagged with the caller's request id so the page can match answers to requests.
 * Once destroy has run, no new work starts and no pending result reaches the WebView.
 */
package com.zalrenia.ders;

import android.app.Activity;
import android.webkit.WebView;

import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognition;
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModel;
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModelIdentifier;
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognizer;
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognizerOptions;
import com.google.mlkit.vision.digitalink.recognition.Ink;
import com.google.mlkit.vision.digitalink.recognition.RecognitionContext;
import com.google.mlkit.vision.digitalink.recognition.WritingArea;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HandwritingRecognizer {
    private final Activity activity;
    private final WebView webView;
    /**
     * Set by destroy and read from the task listeners as well as the caller's thread; volatile so
     * a late listener sees the flag and drops its work.
     */
    private volatile boolean destroyed;

    HandwritingRecognizer(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Expects a payload shaped like {"strokes":[[[x,y,t],...],...],"width":w,"height":h}, with t
     * read as a long; any parse or builder error becomes the stroke-reading error message instead
     * of an exception.
     */
    void recognize(String requestId, String payload) {
        if (destroyed) return;
        final Ink ink;
        final RecognitionContext context;
        try {
            JSONObject request = new JSONObject(payload);
            JSONArray rawStrokes = request.getJSONArray("strokes");
            // Between 1 and 600 strokes are accepted. The count includes empty strokes, which are
            // skipped below, so 600 empty strokes pass this check.
            if (rawStrokes.length() < 1 || rawStrokes.length() > 600) {
                throw new JSONException("Stroke count");
            }

            Ink.Builder inkBuilder = Ink.builder();
            int totalPoints = 0;
            for (int strokeIndex = 0; strokeIndex < rawStrokes.length(); strokeIndex++) {
                JSONArray rawStroke = rawStrokes.getJSONArray(strokeIndex);
                if (rawStroke.length() < 1) continue;
                // The running total covers all strokes so far and is checked before the stroke's
                // points are built. For example, 400 strokes of 300 points each (120,000) pass,
                // but one more point fails.
                totalPoints += rawStroke.length();
                if (totalPoints > 120000) {
                    throw new JSONException("Point count");
                }
                Ink.Stroke.Builder strokeBuilder = Ink.Stroke.builder();
                for (int pointIndex = 0; pointIndex < rawStroke.length(); pointIndex++) {
                    // A point with fewer than three entries or with non-numeric values throws
                    // JSONException, which the catch below turns into a failure.
                    JSONArray point = rawStroke.getJSONArray(pointIndex);
                    strokeBuilder.addPoint(Ink.Point.create(
                        (float) point.getDouble(0),
                        (float) point.getDouble(1),
                        point.getLong(2)
                    ));
                }
                inkBuilder.addStroke(strokeBuilder.build());
            }

            ink = inkBuilder.build();
            // The writing area comes from the page's width and height; a missing field fails the
            // whole request in the same way as bad strokes.
            context = RecognitionContext.builder()
                .setPreContext("")
                .setWritingArea(new WritingArea(
                    (float) request.getDouble("width"),
                    (float) request.getDouble("height")
                ))
                .build();
        } catch (JSONException | RuntimeException e) {
            fail(requestId, "Kalem çizgileri okunamadı.");
            return;
        }

        final DigitalInkRecognitionModel model;
        try {
            // fromLanguageTag returns null when no model matches the tag, and that null is turned
            // into the same failure as an ML Kit error.
            DigitalInkRecognitionModelIdentifier identifier =
                DigitalInkRecognitionModelIdentifier.fromLanguageTag("tr-TR");
            if (identifier == null) throw new IllegalStateException("Turkish model unavailable");
            model = DigitalInkRecognitionModel.builder(identifier).build();
        } catch (MlKitException | RuntimeException e) {
            fail(requestId, "Türkçe el yazısı modeli bu cihazda kullanılamıyor.");
            return;
        }

        try {
            RemoteModelManager modelManager = RemoteModelManager.getInstance();
            // The download check and the download both run asynchronously, and the listeners
            // capture the final ink, context and model. A model already on the device goes
            // straight to process. Otherwise download runs with default conditions, and process
            // follows only if the download succeeds.
            modelManager.isModelDownloaded(model)
                .addOnSuccessListener(downloaded -> {
                    try {
                        if (downloaded) {
                            process(requestId, ink, context, model);
                            return;
                        }
                        modelManager.download(model, new DownloadConditions.Builder().build())
                            .addOnSuccessListener(unused -> process(requestId, ink, context, model))
                            .addOnFailureListener(e ->
                                fail(requestId, "Türkçe el yazısı modeli indirilemedi. İnternet bağlantısını kontrol edin."));
                    } catch (RuntimeException e) {
                        fail(requestId, "El yazısı tanıma başlatılamadı. Tekrar deneyin.");
                    }
                })
                .addOnFailureListener(e -> fail(requestId, "El yazısı modeli kontrol edilemedi."));
        } catch (RuntimeException e) {
            // Catches errors thrown while the listeners are being registered; failures of the
            // tasks themselves arrive through the failure listeners instead.
            fail(requestId, "El yazısı tanıma başlatılamadı. Tekrar deneyin.");
        }
    }

    /**
     * Creates a fresh recognizer for each request and closes it in both the success and the
     * failure listener, so none outlives its recognition.
     */
    private void process(String requestId, Ink ink, RecognitionContext context,
        DigitalInkRecognitionModel model) {
        if (destroyed) return;
        try {
            DigitalInkRecognizer recognizer = DigitalInkRecognition.getClient(
                DigitalInkRecognizerOptions.builder(model).build()
            );
            recognizer.recognize(ink, context)
                .addOnSuccessListener(result -> {
                    JSONArray candidates = new JSONArray();
                    // At most five candidates are sent, in the order ML Kit returns them; with two
                    // candidates the array holds two texts.
                    int maximum = Math.min(5, result.getCandidates().size());
                    for (int index = 0; index < maximum; index++) {
                        candidates.put(result.getCandidates().get(index).getText());
                    }
                    emit(requestId, candidates, null);
                    recognizer.close();
                })
                .addOnFailureListener(e -> {
                    fail(requestId, "El yazısı tanınamadı. Seçimi daraltıp tekrar deneyin.");
                    recognizer.close();
                });
        } catch (RuntimeException e) {
            fail(requestId, "El yazısı tanıma başlatılamadı. Tekrar deneyin.");
        }
    }

    private void fail(String requestId, String message) {
        emit(requestId, new JSONArray(), message);
    }

    /**
     * Builds a JavaScript call whose arguments are JSON literals. JSONObject.quote escapes the id
     * and message into string literals and candidates prints as an array, so recognized text
     * cannot break the script. The leading window.… && guard skips the call if the page has not
     * defined the handler.
     */
    private void emit(String requestId, JSONArray candidates, String error) {
        String script = "window.oxenDersInkRecognitionResult && "
            + "window.oxenDersInkRecognitionResult("
            + JSONObject.quote(requestId) + "," + candidates.toString() + ","
            + (error == null ? "null" : JSONObject.quote(error)) + ")";
        // destroyed is checked here and again on the UI thread, because destroy can run between
        // posting and execution.
        if (destroyed) return;
        activity.runOnUiThread(() -> {
            if (!destroyed) webView.evaluateJavascript(script, null);
        });
    }

    /**
     * Does not cancel tasks already in flight; their results are dropped by the checks in process
     * and emit.
     */
    void destroy() {
        destroyed = true;
    }
}
