/*
 * Carries the HTTP status and raw response text of a failed place-recognition call.
 */
package com.sysatra.feature.socialpublish.service

class PlaceRecognitionHttpException(val statusCode: Int, val body: String) :
  Exception("place recognition http $statusCode")
