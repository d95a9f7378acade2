package dev.tucked.app

private class ToteViewModelLogin(private val viewModel: ToteViewModel, private val email: String, private val password: String, private val remember: Boolean) {
    suspend operator fun invoke() {
        // The remember flag is passed through; nothing is stored locally here.
        viewModel.api.login(email, password, remember)
    }
}
