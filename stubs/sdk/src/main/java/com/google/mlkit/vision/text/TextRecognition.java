// Stand-in for ML Kit vision (com.google.mlkit), whose face, labeling and Chinese text parts are not served and
// whose served barcode and text parts carry Android-only natives: the entry point to text recognizers.
package com.google.mlkit.vision.text;

public class TextRecognition {

    private TextRecognition() {
    }

    /** Latin and Chinese recognizers alike have no model here, so the options change nothing. */
    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return new TextRecognizer();
    }
}
