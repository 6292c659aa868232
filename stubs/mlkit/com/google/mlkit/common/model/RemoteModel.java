// Stand-in for ML Kit's downloadable model (the library is not served here); see README.md.
package com.google.mlkit.common.model;

public abstract class RemoteModel {
    private final String modelName;

    protected RemoteModel(String modelName) {
        this.modelName = modelName;
    }

    final String modelName() {
        return modelName;
    }
}
