// Stand-in for TensorFlow Lite (org.tensorflow:tensorflow-lite), whose runtime is served only as Android natives:
// there is no runtime to run a model on, so no Interpreter can be built. Building one throws, which the
// app's TfliteRunner classes catch and then report the model as not loaded.
package org.tensorflow.lite;

import java.nio.ByteBuffer;

public final class Interpreter {

    private static final String NO_RUNTIME = "TensorFlow Lite runtime not available";

    public Interpreter(ByteBuffer byteBuffer, Options options) {
        throw new IllegalStateException(NO_RUNTIME);
    }

    public Tensor getInputTensor(int inputIndex) {
        throw new IllegalStateException(NO_RUNTIME);
    }

    public Tensor getOutputTensor(int outputIndex) {
        throw new IllegalStateException(NO_RUNTIME);
    }

    public void run(Object input, Object output) {
        throw new IllegalStateException(NO_RUNTIME);
    }

    public void close() {
    }

    public static class Options {

        private int numThreads = -1;
        private boolean useXNNPACK = true;

        public Options setNumThreads(int numThreads) {
            this.numThreads = numThreads;
            return this;
        }

        public Options setUseXNNPACK(boolean useXNNPACK) {
            this.useXNNPACK = useXNNPACK;
            return this;
        }
    }
}
