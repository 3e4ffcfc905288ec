// Stand-in for TensorFlow Lite (org.tensorflow:tensorflow-lite), whose runtime is served only as Android natives:
// the element type of a tensor.
package org.tensorflow.lite;

public enum DataType {
    FLOAT32,
    INT32,
    INT64
}
