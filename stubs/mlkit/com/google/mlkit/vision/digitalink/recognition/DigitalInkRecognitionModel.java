// Stand-in for ML Kit's digital-ink model (the library is not served here); see README.md.
package com.google.mlkit.vision.digitalink.recognition;

import com.google.mlkit.common.model.RemoteModel;

/**
 * Wraps a model identifier as a downloadable model, named after its language tag, built through
 * Builder.
 */
public final class DigitalInkRecognitionModel extends RemoteModel {
    private DigitalInkRecognitionModel(DigitalInkRecognitionModelIdentifier identifier) {
        super("digital-ink/" + identifier.languageTag);
    }

    public static Builder builder(DigitalInkRecognitionModelIdentifier identifier) {
        return new Builder(identifier);
    }

    public static final class Builder {
        private final DigitalInkRecognitionModelIdentifier identifier;

        private Builder(DigitalInkRecognitionModelIdentifier identifier) {
            this.identifier = identifier;
        }

        public DigitalInkRecognitionModel build() {
            return new DigitalInkRecognitionModel(identifier);
        }
    }
}
