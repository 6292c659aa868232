// Stand-in for ML Kit's writing area (the library is not served here); see README.md.
package com.google.mlkit.vision.digitalink.recognition;

public final class WritingArea {
    public WritingArea(float width, float height) {
        if (!(width > 0) || !(height > 0)) throw new IllegalArgumentException("Writing area must be positive");
    }
}
