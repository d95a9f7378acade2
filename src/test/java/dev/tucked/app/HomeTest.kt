/*
 * Tests MainActivity's home list, account dialog, privacy dialog and QR scanning under
 * Robolectric, signed in to a local TuckedServer that holds three totes. The totes' updatedAt
 * values (1000, 3000, 2000) fix the order of the list, and books is kept as a field so that its
 * generated QR value can be scanned later. Scanner results are delivered through Robolectric's
 * shadow of the activity by scan, and each test waits for screen text with text and gone.
 */
package dev.tucked.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.client.android.Intents
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Home, account, privacy and QR scanning as MainActivity opens them, signed in against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h3000dp")
class HomeTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val api = SharedApi(context)
    private val books = Tote(number = 3, name = "Books", location = "Attic", updatedAt = 2_000)
    private val server = TestBackend.start().also {
        TestBackend.signIn()
        api.save(Tote(number = 1, name = "Garden tools", location = "Shed", items = listOf("Rake"), updatedAt = 1_000))
        api.save(Tote(number = 2, name = "Winter coats", location = "Attic", labelValue = "SHELF-7", updatedAt = 3_000))
        api.save(books)
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stop() = server.stop()

    private fun text(value: String): SemanticsNodeInteraction {
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(value)).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNodeWithText(value)
    }

    private fun gone(value: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(value)).fetchSemanticsNodes().isEmpty() }

    /** Answers the scanner activity the app started last with a scanned QR value. */
    private fun scan(raw: String) {
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, raw))
    }

    @Test
    fun homeListsNewestFirstSearchesFiltersByPlaceAndRefreshes() {
        text("Garden tools")
        // Collects the clickable rows whose text includes "TOTE-" and takes the first text of
        // each, which is the tote's name.
        val names = rule.onAllNodes(hasClickAction() and hasText("TOTE-", substring = true)).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].first().text }
        // Newest first by updatedAt: 3000, then 2000, then 1000.
        assertEquals(listOf("Winter coats", "Books", "Garden tools"), names)
        // "rake" matches Garden tools through its item Rake despite the lower case, so the other
        // two rows go away.
        rule.onNode(hasSetTextAction()).performTextInput("rake")
        gone("Books")
        rule.onAllNodes(hasText("Winter coats")).assertCountEquals(0)
        rule.onNode(hasSetTextAction()).performTextReplacement("lamps")
        text("No totes found")
        text("Reset search").performClick()
        // The Attic filter keeps Books and Winter coats and hides Garden tools, which is in Shed.
        text("Attic").performClick()
        gone("Garden tools")
        text("Books")
        text("All places").performClick()
        // Saved straight to the server, so Lamps appears only after Refresh.
        api.save(Tote(number = 4, name = "Lamps", updatedAt = 4_000))
        text("Refresh").performClick()
        text("Lamps")
        // With the server stopped, Refresh shows the offline notice and still lists the totes from
        // the saved copy.
        server.stop()
        text("Refresh").performClick()
        text("Saved copy · refresh to reconnect")
        text("Garden tools")
    }

    // A screen no wider than the platform's preferred dialog width: there Robolectric measures the dialog's
    // text fields once per frame, as a device does, instead of at two widths each frame without end.
    @Test
    @Config(qualifiers = "w320dp-h1000dp")
    fun accountShowsWhoForgetsTheSavedPasswordChangesItAndSignsOut() {
        // Gives the account dialog a remembered login to forget.
        api.remember(TestBackend.EMAIL, TestBackend.PASSWORD, true)
        text("Garden tools")
        rule.onNodeWithContentDescription("Account").performClick()
        text("Signed in as ${TestBackend.EMAIL}")
        text("Forget saved password").performClick()
        text("Saved password removed from this phone.")
        assertNull(api.rememberedLogin())
        rule.onNode(hasSetTextAction() and hasText("Current password")).performTextInput("wrong")
        rule.onNode(hasSetTextAction() and hasText("New password")).performTextInput("secret-2")
        text("Change password").performClick()
        text("Your current password is wrong.")
        rule.onNode(hasSetTextAction() and hasText("Current password")).performTextReplacement(TestBackend.PASSWORD)
        text("Change password").performClick()
        text("Password changed.")
        text("Sign out").performClick()
        text("Sign in to your shared inventory.")
        // Signing in with the new password checks that the server applied the change.
        api.login(TestBackend.EMAIL, "secret-2")
    }

    @Test
    fun privacyDialogShowsTheVersion() {
        text("Privacy").performClick()
        text("Version ${BuildConfig.VERSION_NAME}")
        text("Close").performClick()
        gone("Version ${BuildConfig.VERSION_NAME}")
    }

    @Test
    fun scanOpensAKnownToteStartsANewOneFromABlankLabelAndRefusesAnInvalidLabel() {
        text("Add tote").performClick()
        text("Scan label").performClick()
        // SHELF-7 is Winter coats' label value, so scanning it opens that tote.
        scan("SHELF-7")
        text("Label")
        text("Winter coats")
        rule.activity.onBackPressedDispatcher.onBackPressed()
        // A random id that no tote has yet; scanning its label value starts a new tote that takes
        // this id, as the assertion below checks.
        val blank = UUID.randomUUID().toString()
        text("Add tote").performClick()
        text("Scan label").performClick()
        scan(QrLabels.valueFor(blank))
        text("Existing label linked")
        rule.onNode(hasSetTextAction() and hasText("Tote name")).performTextInput("Lamps")
        text("Save tote").performClick()
        // The highest existing number is 3, so the new tote is TOTE-004, followed by the code
        // derived from the id.
        text("TOTE-004 · ${QrLabels.codeFor(blank)}")
        assertEquals(QrLabels.valueFor(blank), api.list().single { it.id == blank }.labelValue)
        rule.activity.onBackPressedDispatcher.onBackPressed()
        text("Add tote").performClick()
        text("Scan label").performClick()
        // A scan of only a space is refused as an empty label.
        scan(" ")
        text("That QR label is empty. Try another label.")
    }

    @Test
    fun linksAPhysicalLabelToAToteUnlessAnotherToteHasIt() {
        text("Winter coats").performClick()
        text("Label").performClick()
        text("Have a physical Tucked label? Scan its QR").performClick()
        // Books already has this value, so linking it to Winter coats is refused.
        scan(books.generatedQrValue)
        text("That QR label already belongs to Books. Scan it to open that tote.")
        text("Have a physical Tucked label? Scan its QR").performClick()
        scan("BIN-42")
        // The link is saved without a confirmation message, so the test polls the server until
        // tote 2 carries the new value.
        rule.waitUntil(10_000) { api.list().single { it.number == 2 }.labelValue == "BIN-42" }
        // The aliases keep the earlier label value ahead of the new one.
        assertEquals(listOf("SHELF-7", "BIN-42"), api.list().single { it.number == 2 }.aliases)
    }
}
