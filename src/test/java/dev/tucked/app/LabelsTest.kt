package dev.tucked.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import dev.tucked.stub.robolectric.ShadowPrintManager
import java.io.File
import org.apache.pdfbox.Loader
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A tote's label and the blank label sheets, from the dialogs as MainActivity opens them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class LabelsTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * This runs as each test instance is built, so every test gets its own server, account and
     * tote number 1, "Winter coats", with items.
     */
    private val server = TestBackend.start().also {
        TestBackend.signIn()
        SharedApi(context).save(Tote(number = 1, name = "Winter coats", location = "Attic", items = listOf("Parka", "Scarf")))
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stop() = server.stop()

    private fun text(value: String, substring: Boolean = false): SemanticsNodeInteraction {
        // This polls for up to 10 s until at least one node matches; the returned interaction
        // still fails on use if several nodes match.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(value, substring)).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNodeWithText(value, substring)
    }

    private fun openLabel() {
        text("Winter coats").performClick()
        text("Label").performClick()
        // The preview whose content description contains "4 x 6 label" appearing shows the label
        // dialog has finished opening.
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("4 x 6 label", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * This is the editable field that carries the text "Number of labels", which is the sheet
     * count.
     */
    private fun count() = rule.onNode(hasSetTextAction() and hasText("Number of labels"))

    /**
     * Clicks an action and returns the intent it started, waiting for the work behind it; the main
     * thread, where that work ends, runs while this waits.
     */
    private fun started(action: String): Intent {
        text(action).performClick()
        var intent: Intent? = null
        // waitForIdle inside the condition lets posted main-thread work run; nextStartedActivity
        // removes the intent it returns, so each call sees only newer starts.
        rule.waitUntil(10_000) { rule.waitForIdle(); intent = shadowOf(context).nextStartedActivity; intent != null }
        return intent!!
    }

    /** Answers the CreateDocument request with a file this test controls; returns that file once saved. */
    private fun saveTo(request: Intent, name: String, done: String): File {
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        val target = File(context.filesDir, name)
        // This delivers RESULT_OK with a file Uri, the way a document picker would, so the app
        // writes the PDF to target.
        shadowOf(rule.activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        // Waiting for the done message keeps the caller from reading target before the write has
        // finished.
        text(done)
        return target
    }

    /** The PDF behind a content URI of the app's FileProvider. */
    private fun shared(uri: Uri): File {
        // The URI path is resolved under cacheDir, so this holds only while the provider's path
        // matches the file's place there.
        assertEquals("content" to "${context.packageName}.files", uri.scheme to uri.authority)
        return File(context.cacheDir, uri.path!!)
    }

    private fun streamOf(chooser: Intent): Uri {
        // The chooser's wrapped intent carries the PDF as EXTRA_STREAM.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))!!
    }

    /** Pages and their size in points. */
    private fun pages(pdf: File) = Loader.loadPDF(pdf).use { document ->
        document.pages.map { it.mediaBox.width.toInt() to it.mediaBox.height.toInt() }
    }

    private fun printed(action: String): List<Pair<Int, Int>> {
        text(action).performClick()
        rule.waitUntil(10_000) { rule.waitForIdle(); ShadowPrintManager.lastJob()?.file != null }
        return pages(ShadowPrintManager.lastJob()!!.file)
    }

    @Test fun toteLabelSavesSharesOpensAndPrints() {
        openLabel()
        val saved = saveTo(started("Save PDF"), "label.pdf", "Label saved.")
        // Sizes are in points at 72 per inch, so 288 x 432 is one 4 x 6 in page.
        assertEquals(listOf(288 to 432), pages(saved))

        // Share hands over the previewed PDF, the one Save PDF copied.
        assertArrayEquals(saved.readBytes(), shared(streamOf(started("Share"))).readBytes())

        val view = started("Open in Adobe Acrobat")
        assertEquals(Intent.ACTION_VIEW to "application/pdf", view.action to view.type)
        // Masking isolates the read grant, which the viewer needs to open the content URI.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertEquals(listOf(288 to 432), pages(shared(view.data!!)))

        // Printing yields the same single 4 x 6 page.
        assertEquals(listOf(288 to 432), printed("System print"))
    }

    @Test fun openingTheLabelWithoutPdfViewerIsReported() {
        // With this set, starting an intent that no installed activity resolves fails, which
        // stands in for a phone without a PDF viewer.
        shadowOf(context).checkActivities(true)
        openLabel()
        text("Open in Adobe Acrobat").performClick()
        text("No app can open PDFs", substring = true)
    }

    @Test fun labelPdfsThatCannotBeWrittenAreReported() {
        // A file where the labels folder belongs makes writing any label PDF fail.
        val labels = File(context.cacheDir, "labels").apply { deleteRecursively(); createNewFile() }
        text("Blank labels").performClick()
        text("Create labels").performClick()
        text("Share PDF").performClick()
        text("Couldn't share the labels. Please try again.")
        text("Close").performClick()
        // The blocker is removed while the label dialog opens and put back afterwards, so only the
        // Open step meets the write failure.
        labels.delete()
        openLabel()
        labels.apply { deleteRecursively(); createNewFile() }
        text("Open in Adobe Acrobat").performClick()
        text("Couldn't open the label. Please try again.")
    }

    @Test fun blankLetterSheetsSaveShareAndPrint() {
        text("Blank labels").performClick()
        text("Letter sheets").performClick()
        count().performTextReplacement("13")
        text("Create labels").performClick()
        // The 13 requested labels fill two Letter pages.
        text("13 unique labels / 2 Letter pages")

        val sheet = shared(streamOf(started("Share PDF")))
        // 612 x 792 points is 8.5 x 11 in Letter.
        assertEquals(List(2) { 612 to 792 }, pages(sheet))
        // Save PDF reuses the shared sheet while its file exists.
        assertArrayEquals(sheet.readBytes(), saveTo(started("Save PDF"), "sheet.pdf", "Label sheets saved.").readBytes())

        assertEquals(List(2) { 612 to 792 }, printed("Open print dialog"))
    }

    @Test fun typedCountOfLettersOrZeroStaysInRange() {
        text("Blank labels").performClick()
        // Text that is not a number leaves the count at 24.
        count().performTextReplacement("many")
        count().assert(hasText("24"))
        // Zero is raised to 1, the lowest count.
        count().performTextReplacement("0")
        count().assert(hasText("1"))
        text("Create labels").performClick()
        // Without choosing Letter sheets, the single label keeps the 4 x 6 in size, as the saved
        // page shows.
        text("1 labels / 4 x 6 in")
        val saved = saveTo(started("Save PDF"), "one.pdf", "Label sheets saved.")
        assertEquals(listOf(288 to 432), pages(saved))
    }
}
