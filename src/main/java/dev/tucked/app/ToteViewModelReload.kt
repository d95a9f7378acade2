/*
 * Reloads the tote list by delegating to the view model's synchronize step.
 */
package dev.tucked.app

private class ToteViewModelReload(private val viewModel: ToteViewModel) { suspend operator fun invoke(): List<Tote> = viewModel.synchronize() }
