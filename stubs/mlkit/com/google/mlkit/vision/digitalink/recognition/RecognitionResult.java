// Stand-in for ML Kit's recognition result (the library is not served here); see README.md.
package com.google.mlkit.vision.digitalink.recognition;

import java.util.List;

public final class RecognitionResult {
    private final List<RecognitionCandidate> candidates;

    RecognitionResult(List<RecognitionCandidate> candidates) {
        this.candidates = candidates;
    }

    public List<RecognitionCandidate> getCandidates() {
        return candidates;
    }
}
