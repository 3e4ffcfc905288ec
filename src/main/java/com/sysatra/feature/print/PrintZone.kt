/*
 * Four print zones: queue, in progress, printed and external.
 */
package com.sysatra.feature.print

enum class PrintZone { Queue, InProgress, Printed, External }
