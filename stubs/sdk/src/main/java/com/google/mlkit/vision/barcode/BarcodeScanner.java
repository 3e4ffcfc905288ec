// Stand-in for ML Kit vision (com.google.mlkit), whose face, labeling and Chinese text parts are not served and
// whose served barcode and text parts carry Android-only natives: a barcode scanner with no decoder, so it finds no barcodes.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.Collections;
import java.util.List;

public class BarcodeScanner {

    BarcodeScanner() {
    }

    /** Completes at once with an empty list. */
    public Task<List<Barcode>> process(InputImage image) {
        return Tasks.forResult(Collections.<Barcode>emptyList());
    }
}
