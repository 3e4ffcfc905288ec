/*
 * Thrown when restoration credits run out; its fixed message is user-facing text.
 */
package com.sysatra.core.network

class RestorationCreditsException : Exception("修复券不足，无法发起云端翻新。同一张扫描的首个云端工具消耗 1 券。")
