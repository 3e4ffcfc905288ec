// Stand-in for TensorFlow Lite (org.tensorflow:tensorflow-lite), whose runtime is served only as Android natives:
// a model's input or output tensor.
package org.tensorflow.lite;

public interface Tensor {

    int[] shape();

    int numBytes();

    DataType dataType();
}
