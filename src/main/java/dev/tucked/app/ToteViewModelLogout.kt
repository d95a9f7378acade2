/*
 * Logs out through the API, returning nothing to the caller.
 */
package dev.tucked.app

private class ToteViewModelLogout(private val viewModel: ToteViewModel) {
    suspend operator fun invoke() {
        viewModel.api.logout()
    }
}
