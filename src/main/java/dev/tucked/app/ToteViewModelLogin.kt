package dev.tucked.app

private class ToteViewModelLogin(private val viewModel: ToteViewModel, private val email: String, private val password: String, private val remember: Boolean) {
    suspend operator fun invoke() {
        // As ToteViewModel.login does: the remember flag keeps or clears the login on this phone.
        viewModel.api.login(email, password)
        viewModel.api.remember(email, password, remember)
    }
}
