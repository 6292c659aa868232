// Stand-in for ML Kit's exception type (the library is not served here); see README.md.
package com.google.mlkit.common;

public class MlKitException extends Exception {
    public MlKitException(String message) {
        super(message);
    }
}
