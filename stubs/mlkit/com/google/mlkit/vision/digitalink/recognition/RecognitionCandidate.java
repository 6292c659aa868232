// Stand-in for ML Kit's recognition candidate (the library is not served here); see README.md.
package com.google.mlkit.vision.digitalink.recognition;

public final class RecognitionCandidate {
    private final String text;

    RecognitionCandidate(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
