/*
 * Holds the country, province and city names resolved for a location.
 */
package com.sysatra.feature.timeline.place

data class PlaceRecognitionGeocodedAdmin(val country: String, val province: String, val city: String)
