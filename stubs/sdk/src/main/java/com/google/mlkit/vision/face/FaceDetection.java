// Stand-in for ML Kit vision (com.google.mlkit), whose face, labeling and Chinese text parts are not served and
// whose served barcode and text parts carry Android-only natives: the entry point to face detectors.
package com.google.mlkit.vision.face;

public class FaceDetection {

    private FaceDetection() {
    }

    /** There is no detection model here, so the options change nothing. */
    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector();
    }
}
