/*
 * Tests MainActivity's tote editor, tote detail and locations screens under Robolectric, against a
 * local TuckedServer that each test fills before the activity launches. The text, gone and field
 * helpers wait on or find Compose nodes by their text. Camera and photo-picker results are fed
 * back through Robolectric's shadow of the activity: answer and pick deliver a picker result, and
 * the camera test builds its own. Photos are plain JPEGs that jpeg writes, and photoFiles counts
 * what the app keeps under filesDir/photos.
 */
package dev.tucked.app

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.OutputStream
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The editor, detail and locations screens as MainActivity opens them, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class EditorTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val api = SharedApi(context)
    private val server = TestBackend.start().also {
        TestBackend.signIn()
        // Writes a 40×30 JPEG under a random name and uploads it, so the tote below can list that
        // file name as its photo.
        val photo = File(context.cacheDir, "${UUID.randomUUID()}.jpg").also { jpeg(it.outputStream()); api.upload(it) }
        api.save(Tote(number = 1, name = "Garden tools", location = "Shed", items = listOf("Rake", "Trowel"), notes = "Oil the hinges", tags = listOf("outdoor"), photos = listOf(photo.name)))
        api.saveLocation(StorageLocation(name = "Attic"))
        // Number 4 is the highest number saved, so a tote added in a test gets number 5 and shows
        // as TOTE-005.
        api.save(Tote(number = 4, name = "Winter coats"))
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stop() = server.stop()

    /**
     * The substring flag is passed both to the wait and to the returned node, so a partial match
     * is found the same way in both.
     */
    private fun text(value: String, substring: Boolean = false): SemanticsNodeInteraction {
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(value, substring)).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNodeWithText(value, substring)
    }

    private fun gone(value: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(value)).fetchSemanticsNodes().isEmpty() }

    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    private fun jpeg(out: OutputStream) = out.use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }

    /**
     * The files are named library-0, library-1 and so on, so a later call rewrites the same files
     * rather than adding new names.
     */
    private fun libraryPhotos(count: Int) = List(count) { index ->
        Uri.fromFile(File(context.cacheDir, "library-$index.jpg").also { jpeg(it.outputStream()) })
    }

    /** Answers the activity the app started last for a result (camera or photo picker). */
    private fun answer(data: Intent) {
        // Robolectric's nextStartedActivityForResult takes the intent off its queue, so each call
        // answers a different start.
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    private fun pick(uris: List<Uri>, total: Int) {
        text("Choose photos").performClick()
        // A multiple selection comes back as ClipData: the first Uri creates it, and each
        // remaining Uri is added as an item.
        answer(Intent().apply { clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } } })
        // The counter reads the total over the limit of 12, so waiting for it confirms that the
        // picked photos were added.
        text("$total / 12")
    }

    /**
     * listFiles gives null when the folder is missing, and orEmpty turns that into an empty list.
     */
    private fun photoFiles() = File(context.filesDir, "photos").listFiles().orEmpty().filter { it.name.endsWith(".jpg") }

    /**
     * Waits for the home list first, so the Add tote button belongs to a loaded screen.
     */
    private fun startAdding() {
        text("Winter coats")
        text("Add tote").performClick()
        text("Without a label").performClick()
        text("Tote details")
    }

    @Test
    fun addsToteNumberedAfterTheHighestAndRefusesBlankName() {
        startAdding()
        text("Save tote").assertIsNotEnabled()
        // The field now holds only spaces, and Save stays disabled; the next input is added after
        // them, and the lookup by the exact name Kitchen relies on the saved name being trimmed.
        field("Tote name").performTextInput("   ")
        text("Save tote").assertIsNotEnabled()
        field("Tote name").performTextInput("Kitchen")
        // Items are split at line breaks and tags at commas, with the space after the comma
        // dropped: "cooking, spare" becomes cooking and spare.
        field("What's inside?").performTextInput("Spoons\nForks")
        field("Search tags").performTextInput("cooking, spare")
        text("Save tote").performClick()
        text("TOTE-005", substring = true)
        val saved = api.list().single { it.name == "Kitchen" }
        assertEquals(listOf("Spoons", "Forks") to listOf("cooking", "spare"), saved.items to saved.tags)
        // The tote is checked in the phone's ToteStore as well as on the server.
        assertEquals("Kitchen", ToteStore(context).load().single { it.id == saved.id }.name)
    }

    @Test
    fun editsToteFromItsDetail() {
        text("Winter coats").performClick()
        text("Edit").performClick()
        field("Tote name").performTextReplacement("Winter boots")
        text("Save tote").performClick()
        text("Delete tote")
        // The tote was saved once in setup, so one edit takes its revision to 2.
        assertEquals(2, api.list().single { it.name == "Winter boots" }.revision)
    }

    @Test
    fun detailShowsToteAndAPhotoFromTheServerWhole() {
        text("Garden tools").performClick()
        listOf("TOTE-001", "Shed", "Rake", "Trowel", "outdoor", "Oil the hinges").forEach { text(it, substring = true) }
        // Opening the detail leaves the server's photo in filesDir/photos under the same name that
        // the tote lists.
        assertTrue(File(context.filesDir, "photos/${api.list().single { it.number == 1 }.photos.single()}").isFile)
        rule.onNodeWithContentDescription("Photo from Garden tools").performClick()
        // Tapping the thumbnail opens a larger view, so two nodes carry the description until
        // Close is tapped.
        rule.onAllNodesWithContentDescription("Photo from Garden tools").assertCountEquals(2)
        rule.onNodeWithContentDescription("Close").performClick()
        rule.onAllNodesWithContentDescription("Photo from Garden tools").assertCountEquals(1)
    }

    @Test
    fun deletesToteOnlyAfterConfirmation() {
        text("Winter coats").performClick()
        text("Delete tote").performClick()
        // Cancel must leave the tote in place; only the second Delete tote followed by Delete
        // removes it.
        text("Cancel").performClick()
        text("Delete tote").performClick()
        text("Delete").performClick()
        text("Garden tools")
        rule.onAllNodes(hasText("Winter coats")).assertCountEquals(0)
        assertEquals(listOf("Garden tools"), api.list().map { it.name })
    }

    @Test
    fun takesChoosesAndRemovesPhotosThenSavesThemToTheServer() {
        startAdding()
        text("Take photo").performClick()
        val asked = shadowOf(rule.activity).lastRequestedPermission
        // Grants the camera permission through the activity's own callback, after which the app
        // starts the camera for a result.
        rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val camera = shadowOf(rule.activity).nextStartedActivityForResult.intent
        // Writes a JPEG at the camera's output Uri path taken relative to cacheDir, before
        // reporting RESULT_OK.
        jpeg(File(context.cacheDir, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!.path!!).outputStream())
        shadowOf(rule.activity).receiveResult(camera, Activity.RESULT_OK, Intent())
        text("1 / 12")
        pick(libraryPhotos(2), total = 3)
        // One file is already there before the editor adds anything, plus one camera photo and two
        // picked photos; none is left in cacheDir/camera.
        assertEquals(1 + 3, photoFiles().size)
        assertEquals(0, File(context.cacheDir, "camera").list()!!.size)
        // Removing the first photo takes the count from 3 to 2.
        rule.onAllNodesWithContentDescription("Remove photo")[0].performClick()
        text("2 / 12")
        field("Tote name").performTextInput("Photos")
        text("Save tote").performClick()
        text("TOTE-005", substring = true)
        val saved = api.list().single { it.name == "Photos" }.photos
        assertEquals(2, saved.size)
        // Downloading each saved name checks that the server holds both photos.
        saved.forEach { api.download(it, File(context.cacheDir, it)) }
    }

    @Test
    fun suggestsFromCheckedOrFirstFourPhotosAndStopsAddingAtTwelve() {
        startAdding()
        pick(libraryPhotos(5), total = 5)
        val checks = rule.onAllNodes(isToggleable())
        // Checks two of the five photos, so the detailed suggestions use those 2.
        checks[1].performClick()
        checks[2].performClick()
        text("Detailed").performClick()
        text("Find detailed suggestions").performClick()
        text("(2 photos", substring = true)
        text("Covered items may be missed. A close-up helps with exact names.")
        // Unchecking both leaves no choice, so the suggestions fall back to the first four of the
        // five photos.
        checks[1].performClick()
        checks[2].performClick()
        text("Find detailed suggestions").performClick()
        text("(4 photos", substring = true)
        // 5 + 7 reaches the limit of 12, so both ways of adding photos become disabled.
        pick(libraryPhotos(7), total = 12)
        text("Take photo").assertIsNotEnabled()
        text("Choose photos").assertIsNotEnabled()
        rule.onNodeWithContentDescription("Back").performClick()
        text("Winter coats")
        // Leaving without saving brings the kept photo files back down to the one that was there
        // before.
        rule.waitUntil(5_000) { photoFiles().size == 1 }
    }

    @Test
    fun managesLocationsAndChoosesOneInTheEditor() {
        text("Winter coats")
        text("Locations").performClick()
        text("Edit").performClick()
        // Attic is the only location, so deleting it shows the empty state.
        text("Delete location").performClick()
        text("Delete").performClick()
        text("Add a location to get started.")
        text("Add location").performClick()
        field("Name").performTextInput("Garage")
        field("Short reference").performTextInput("G1")
        text("Save").performClick()
        // Waits for the dialog to close, since its Short reference field goes away with it.
        gone("Short reference")
        text("Edit").performClick()
        field("Name").performTextReplacement("Garage shelf")
        text("Save").performClick()
        gone("Short reference")
        // A location is listed as its name and short reference joined by " · ".
        text("Garage shelf · G1")
        text("Done").performClick()
        text("Winter coats").performClick()
        text("Edit").performClick()
        text("Choose or add a location").performClick()
        text("Garage shelf · G1").performClick()
        text("Save tote").performClick()
        text("Delete tote")
        text("Garage shelf · G1")
        assertEquals(api.locations().single().id, api.list().single { it.name == "Winter coats" }.locationId)
        rule.onNodeWithContentDescription("Back").performClick()
        text("Locations").performClick()
        text("Edit").performClick()
        // Deleting is refused now, because Winter coats uses this location.
        text("Delete location").assertIsNotEnabled()
        text("Move its totes to another location before deleting it.")
    }
}
