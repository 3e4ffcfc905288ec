// Stand-in for ML Kit vision (com.google.mlkit), whose face, labeling and Chinese text parts are not served and
// whose served barcode and text parts carry Android-only natives: the entry point to barcode scanners.
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {

    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient() {
        return new BarcodeScanner();
    }
}
