// Stand-in for ML Kit's digital-ink recognizer (the library is not served here); see README.md.
// No model is run: each stroke is read by its shape as one simple character, so the candidates
// follow the ink that was drawn.
package com.google.mlkit.vision.digitalink.recognition;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.model.RemoteModelManager;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class DigitalInkRecognizer implements Closeable {
    private final DigitalInkRecognitionModel model;
    private boolean closed;

    DigitalInkRecognizer(DigitalInkRecognitionModel model) {
        this.model = model;
    }

    /**
     * The context argument is ignored here, whereas ML Kit uses its pre-context and writing area
     * to guide recognition.
     */
    public Task<RecognitionResult> recognize(Ink ink, RecognitionContext context) {
        if (closed || !Boolean.TRUE.equals(
                RemoteModelManager.getInstance().isModelDownloaded(model).getResult())) {
            return Tasks.forException(new MlKitException("Model is not downloaded"));
        }
        StringBuilder plain = new StringBuilder();
        StringBuilder alternative = new StringBuilder();
        for (Ink.Stroke stroke : ink.strokes) {
            char shape = shape(stroke);
            plain.append(shape);
            alternative.append(shape == 'o' ? '0' : shape == '1' ? 'l' : shape == '-' ? '_' : shape);
        }
        Set<String> texts = new LinkedHashSet<>();
        if (plain.length() > 0) {
            texts.add(plain.toString());
            texts.add(alternative.toString());
            texts.add(plain.toString().toUpperCase(Locale.ROOT));
        }
        List<RecognitionCandidate> candidates = new ArrayList<>();
        for (String text : texts) candidates.add(new RecognitionCandidate(text));
        return Tasks.forResult(new RecognitionResult(candidates));
    }

    private static char shape(Ink.Stroke stroke) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (Ink.Point point : stroke.points) {
            minX = Math.min(minX, point.x);
            maxX = Math.max(maxX, point.x);
            minY = Math.min(minY, point.y);
            maxY = Math.max(maxY, point.y);
        }
        float width = maxX - minX, height = maxY - minY, extent = Math.max(width, height);
        if (extent < 4) return '.';
        Ink.Point first = stroke.points.get(0), last = stroke.points.get(stroke.points.size() - 1);
        float dx = last.x - first.x, dy = last.y - first.y;
        if (Math.hypot(dx, dy) < extent / 4) return 'o';
        if (height > 2 * width) return '1';
        if (width > 2 * height) return '-';
        return dx * dy > 0 ? '\\' : '/';
    }

    @Override
    public void close() {
        closed = true;
    }
}
