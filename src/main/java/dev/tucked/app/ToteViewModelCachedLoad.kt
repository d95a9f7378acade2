/*
 * Loads the tote list from the view model's local store.
 */
package dev.tucked.app

private class ToteViewModelCachedLoad(private val viewModel: ToteViewModel) { suspend operator fun invoke(): List<Tote> = viewModel.store.load() }
