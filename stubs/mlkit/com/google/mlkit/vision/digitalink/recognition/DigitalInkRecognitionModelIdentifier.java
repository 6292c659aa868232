// Stand-in for ML Kit's digital-ink model ids (the library is not served here); see README.md.
package com.google.mlkit.vision.digitalink.recognition;

import com.google.mlkit.common.MlKitException;

import java.util.Arrays;
import java.util.List;

public final class DigitalInkRecognitionModelIdentifier {
    private static final List<String> KNOWN = Arrays.asList("tr-TR", "en-US");
    final String languageTag;

    private DigitalInkRecognitionModelIdentifier(String languageTag) {
        this.languageTag = languageTag;
    }

    /**
     * Null for a well-formed tag that has no model; a malformed tag throws.
     */
    public static DigitalInkRecognitionModelIdentifier fromLanguageTag(String languageTag)
            throws MlKitException {
        if (languageTag == null || !languageTag.matches("[A-Za-z]{2,3}(-[A-Za-z0-9]{1,8})*")) {
            throw new MlKitException("Malformed language tag");
        }
        return KNOWN.contains(languageTag) ? new DigitalInkRecognitionModelIdentifier(languageTag) : null;
    }
}
