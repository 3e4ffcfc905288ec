/*
 * Two layout modes, Stack and Overlay, visible only inside this file.
 */
package com.sysatra.feature.timeline

private enum class PhotoViewerLayoutMode {
    Stack,
    Overlay,
}
