/*
 * Applies a transform to the current tote list from state, saves the result to the store, and
 * returns it.
 */
package dev.tucked.app

private class ToteViewModelChange(
    private val viewModel: ToteViewModel,
    private val transform: (List<Tote>) -> List<Tote>,
) {
    suspend operator fun invoke(): List<Tote> {
        val totes = transform(viewModel.mutableState.value.totes)
        viewModel.store.save(totes)
        return totes
    }
}
