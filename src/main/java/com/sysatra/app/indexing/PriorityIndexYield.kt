/*
 * An open, unchecked exception with no message or state of its own.
 */
package com.sysatra.app.indexing

open class PriorityIndexYield : RuntimeException()
