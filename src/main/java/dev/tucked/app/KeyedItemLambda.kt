/*
 * Maps a list index to the key of the item at that index.
 */
package dev.tucked.app

private class KeyedItemLambda(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
