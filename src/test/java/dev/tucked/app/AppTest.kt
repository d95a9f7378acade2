/*
 * Drives MainActivity's sign-in screen under Robolectric against a local TuckedServer that each
 * test starts fresh. Field initializers run before the activity rule launches MainActivity, so the
 * account, the saved tote and the remembered-then-logged-out state are all in place when the first
 * screen appears. The one test goes from a refused password to a successful sign-in with
 * remembering switched off.
 */
package dev.tucked.app

import android.app.Application
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The start signed out and the sign-in screen, as MainActivity shows them, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h1200dp")
class AppTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * The order matters: sign in, save a tote, remember the login, then log out, so the app opens
     * signed out with the email filled in and a tote to show after sign-in.
     */
    private val server = TestBackend.start().also {
        TestBackend.signIn()
        SharedApi(context).run {
            save(Tote(name = "Garden tools"))
            remember(TestBackend.EMAIL, TestBackend.PASSWORD, true)
            logout()
        }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stop() = server.stop()

    /**
     * Polls for up to 10 seconds; waitUntil throws if no node ever shows the text, which fails the
     * test.
     */
    private fun text(value: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(value)).fetchSemanticsNodes().isNotEmpty() }

    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun startsSignedOutOffersTheSavedLoginShowsTheServersRefusalThenSignsIn() {
        text("Sign in to your shared inventory.")
        field("Email").assert(hasText(TestBackend.EMAIL))
        field("Password").performTextReplacement("wrong")
        rule.onNodeWithText("Sign in").performClick()
        text("Wrong email or password.")
        field("Password").performTextClearance()
        rule.onNodeWithText("Sign in").assertIsNotEnabled()
        field("Password").performTextInput(TestBackend.PASSWORD)
        // This click switches remembering off, which is what lets the final assertion find no
        // remembered login.
        rule.onNodeWithText("Remember me on this phone").performClick()
        rule.onNodeWithText("Sign in").performClick()
        text("Garden tools")
        assertNull(SharedApi(context).rememberedLogin())
    }
}
