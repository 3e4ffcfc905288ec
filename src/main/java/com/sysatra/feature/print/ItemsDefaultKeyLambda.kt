package com.sysatra.feature.print

// Default per-item lambda for grid items: yields no value for any item.
class ItemsDefaultKeyLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null

    companion object {
        @JvmField
        val INSTANCE = ItemsDefaultKeyLambda()
    }
}
