// Stand-in for ML Kit vision (com.google.mlkit), whose face, labeling and Chinese text parts are not served and
// whose served barcode and text parts carry Android-only natives: the options of a face detector.
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {

    public static final int LANDMARK_MODE_NONE = 1;
    public static final int LANDMARK_MODE_ALL = 2;
    public static final int CLASSIFICATION_MODE_NONE = 1;
    public static final int CLASSIFICATION_MODE_ALL = 2;
    public static final int PERFORMANCE_MODE_FAST = 1;
    public static final int PERFORMANCE_MODE_ACCURATE = 2;

    private final int performanceMode;
    private final int landmarkMode;
    private final int classificationMode;
    private final boolean trackingEnabled;

    private FaceDetectorOptions(Builder builder) {
        this.performanceMode = builder.performanceMode;
        this.landmarkMode = builder.landmarkMode;
        this.classificationMode = builder.classificationMode;
        this.trackingEnabled = builder.trackingEnabled;
    }

    public static class Builder {

        private int performanceMode = PERFORMANCE_MODE_FAST;
        private int landmarkMode = LANDMARK_MODE_NONE;
        private int classificationMode = CLASSIFICATION_MODE_NONE;
        private boolean trackingEnabled;

        public Builder setPerformanceMode(int performanceMode) {
            this.performanceMode = performanceMode;
            return this;
        }

        public Builder setLandmarkMode(int landmarkMode) {
            this.landmarkMode = landmarkMode;
            return this;
        }

        public Builder setClassificationMode(int classificationMode) {
            this.classificationMode = classificationMode;
            return this;
        }

        public Builder enableTracking() {
            this.trackingEnabled = true;
            return this;
        }

        /**
         * The modes and tracking flag are only stored here, and the detector built from them still
         * finds no faces; ML Kit's detector applies these settings when it detects.
         */
        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(this);
        }
    }
}
