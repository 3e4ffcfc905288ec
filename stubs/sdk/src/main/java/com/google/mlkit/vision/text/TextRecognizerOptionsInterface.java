// Stand-in for ML Kit vision (com.google.mlkit), whose face, labeling and Chinese text parts are not served and
// whose served barcode and text parts carry Android-only natives: what the Latin and Chinese text recognizer options have in common.
package com.google.mlkit.vision.text;

public interface TextRecognizerOptionsInterface {
}
