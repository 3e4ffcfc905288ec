/*
 * Private to this file; lists two phases, Main and Edit.
 */
package com.sysatra.feature.albums

private enum class GeneratePhase {
    Main,
    Edit,
}
