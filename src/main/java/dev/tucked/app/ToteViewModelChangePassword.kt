/*
 * Asks the API to change the password from the current value to the next one.
 */
package dev.tucked.app

private class ToteViewModelChangePassword(
    private val viewModel: ToteViewModel,
    private val current: String,
    private val next: String,
) {
    suspend operator fun invoke() {
        viewModel.api.changePassword(current, next)
    }
}
