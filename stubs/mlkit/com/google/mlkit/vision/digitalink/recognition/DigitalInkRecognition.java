// Stand-in for ML Kit's recognizer factory (the library is not served here); see README.md.
package com.google.mlkit.vision.digitalink.recognition;

public final class DigitalInkRecognition {
    private DigitalInkRecognition() {
    }

    public static DigitalInkRecognizer getClient(DigitalInkRecognizerOptions options) {
        return new DigitalInkRecognizer(options.model);
    }
}
