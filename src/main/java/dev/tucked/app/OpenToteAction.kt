/*
 * Binds one tote to a callback, so invoking it opens that tote.
 */
package dev.tucked.app

internal class OpenToteAction(
  private val onOpen: (Tote) -> Unit,
  private val tote: Tote,
) : () -> Unit {
  override fun invoke() {
    onOpen(tote)
  }
}
