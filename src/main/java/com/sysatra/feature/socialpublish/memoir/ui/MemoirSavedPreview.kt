/*
 * Pairs a saved memoir record's id with its title; data class equality compares both.
 */
package com.sysatra.feature.socialpublish.memoir.ui

data class MemoirSavedPreview(val recordId: String, val title: String)
