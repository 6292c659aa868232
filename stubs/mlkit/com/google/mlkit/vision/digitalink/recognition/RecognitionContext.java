// Stand-in for ML Kit's recognition context (the library is not served here); see README.md.
package com.google.mlkit.vision.digitalink.recognition;

public final class RecognitionContext {
    private RecognitionContext() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String preContext;

        public Builder setPreContext(String preContext) {
            this.preContext = preContext;
            return this;
        }

        /**
         * This stub drops the writing area and the pre-context; ML Kit's context keeps both.
         */
        public Builder setWritingArea(WritingArea writingArea) {
            return this;
        }

        public RecognitionContext build() {
            if (preContext == null) throw new IllegalStateException("Pre-context must be set");
            return new RecognitionContext();
        }
    }
}
