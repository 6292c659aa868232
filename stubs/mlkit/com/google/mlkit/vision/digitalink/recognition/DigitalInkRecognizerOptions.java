// Stand-in for ML Kit's recognizer options (the library is not served here); see README.md.
package com.google.mlkit.vision.digitalink.recognition;

/**
 * Holds only the chosen model, which DigitalInkRecognition.getClient reads to make its recognizer.
 */
public final class DigitalInkRecognizerOptions {
    final DigitalInkRecognitionModel model;

    private DigitalInkRecognizerOptions(DigitalInkRecognitionModel model) {
        this.model = model;
    }

    public static Builder builder(DigitalInkRecognitionModel model) {
        return new Builder(model);
    }

    public static final class Builder {
        private final DigitalInkRecognitionModel model;

        private Builder(DigitalInkRecognitionModel model) {
            this.model = model;
        }

        public DigitalInkRecognizerOptions build() {
            return new DigitalInkRecognizerOptions(model);
        }
    }
}
