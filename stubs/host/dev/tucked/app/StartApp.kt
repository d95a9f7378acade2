package dev.tucked.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start's runner, not a test: opens MainActivity under Robolectric, the app's host here,
 * against the stub server that start.sh runs on this machine, and prints what each screen holds.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun show(title: String) {
        val texts = rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        println("== $title ==\n" + texts.joinToString("\n") { "  $it" })
    }

    @Test
    fun start() {
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Sign in").fetchSemanticsNodes().isNotEmpty() }
        show("MainActivity: sign-in screen")
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("demo@tucked.dev")
        fields[1].performTextInput("tucked-demo")
        rule.onNodeWithText("Sign in").performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Shared inventory").fetchSemanticsNodes().isNotEmpty() }
        show("MainActivity: home, signed in as demo@tucked.dev")
    }
}
