/*
 * A function that ignores its item and always returns null.
 */
package com.bralelin.voxpdf

private object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
