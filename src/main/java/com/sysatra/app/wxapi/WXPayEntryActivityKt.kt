package com.sysatra.app.wxapi

/**
 * Equals the activity's simple class name, for filtering log output.
 */
private const val TAG = "WXPayEntryActivity"
