package com.sysatra.core.model

/** 기기 사진 라이브러리 접근 권한 상태. */
enum class PhotoLibraryAuthStatus {
  NotDetermined,
  Denied,
  /** 제한된 접근 권한. */
  Limited,
  Authorized,
  ;

  /**
   * True for Limited as well as Authorized; NotDetermined and Denied cannot browse.
   */
  val canBrowsePhotos: Boolean
    get() = this == Authorized || this == Limited
}
