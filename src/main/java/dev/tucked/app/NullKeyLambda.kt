/*
 * A single shared function that returns null for every item.
 */
package dev.tucked.app

private object NullKeyLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
