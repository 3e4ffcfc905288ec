// Stand-in for androidx.heifwriter (androidx.heifwriter:heifwriter), which the registry does not serve.
// It answers as a device without a HEIF (HEVC) encoder does: Builder.build() fails, so no writer is ever
// made, and the app's own fallback (StillHeicEncoder returns null) runs.
package androidx.heifwriter;

import android.graphics.Bitmap;
import java.io.IOException;

public final class HeifWriter implements AutoCloseable {

    public static final int INPUT_MODE_BITMAP = 2;

    private HeifWriter() {
    }

    public void start() {
        throw new IllegalStateException("no HEIF encoder");
    }

    public void addBitmap(Bitmap bitmap) {
        throw new IllegalStateException("no HEIF encoder");
    }

    public void stop(long timeoutMs) throws Exception {
        throw new IllegalStateException("no HEIF encoder");
    }

    @Override
    public void close() {
    }

    public static final class Builder {

        public Builder(String path, int width, int height, int inputMode) {
        }

        public Builder setQuality(int quality) {
            return this;
        }

        public Builder setGridEnabled(boolean gridEnabled) {
            return this;
        }

        public HeifWriter build() throws IOException {
            throw new IOException("no HEIF encoder on this device");
        }
    }
}
