// Stand-in for ML Kit vision (com.google.mlkit), whose face, labeling and Chinese text parts are not served and
// whose served barcode and text parts carry Android-only natives: a detected barcode: its format and where it lies.
package com.google.mlkit.vision.barcode.common;

import android.graphics.Rect;

public class Barcode {

    public static final int FORMAT_CODE_128 = 1;
    public static final int FORMAT_DATA_MATRIX = 16;
    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_EAN_8 = 64;
    public static final int FORMAT_QR_CODE = 256;
    public static final int FORMAT_PDF417 = 2048;
    public static final int FORMAT_AZTEC = 4096;

    private final int format;
    private final Rect boundingBox;

    public Barcode(int format, Rect boundingBox) {
        this.format = format;
        this.boundingBox = boundingBox;
    }

    public int getFormat() {
        return format;
    }

    /** The barcode's box in image pixels, or null when it is not known. */
    public Rect getBoundingBox() {
        return boundingBox;
    }
}
