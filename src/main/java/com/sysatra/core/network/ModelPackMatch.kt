/*
 * ModelPackMatchCheck.classify outcome: trusted cover, only untrusted cover, or no cover.
 */
package com.sysatra.core.network

enum class ModelPackMatch { Available, Missing, Untrusted }
