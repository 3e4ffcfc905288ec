package com.sysatra.feature.albums

private class NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
