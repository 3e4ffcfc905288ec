/*
 * Names where a scan image came from: camera or photo library.
 */
package com.sysatra.feature.digitization

enum class ScanInputSource {
    Camera,
    PhotoLibrary
}
