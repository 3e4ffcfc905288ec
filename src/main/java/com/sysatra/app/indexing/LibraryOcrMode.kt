/*
 * Enumerates two OCR modes, Fast and Chinese, with no attached behavior.
 */
package com.sysatra.app.indexing

enum class LibraryOcrMode {
    Fast,
    Chinese,
}
