/*
 * Pairs a local asset id with a fingerprint id; data-class equality compares both.
 */
package com.sysatra.core.datastore

data class AlbumMembershipReconcileRow(val localAssetId: String, val fingerprintId: String)
