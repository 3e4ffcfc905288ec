/*
 * Ordered phases of a scan that drive the overlay's drawing.
 */
package com.sysatra.feature.digitization

enum class ScanCameraPhase { Preparing, Searching, Capturing, Done }
