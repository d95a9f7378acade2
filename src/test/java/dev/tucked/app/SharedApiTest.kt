package dev.tucked.app

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import dev.tucked.stub.TuckedServer
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SharedApiTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var server: TuckedServer

    @Before
    fun start() {
        server = TestBackend.start()
    }

    @After
    fun stop() = server.stop()

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Each round runs pending main-thread tasks, then sleeps 10 ms; after 10 s it fails with
        // "Timed out".
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * This returns the model once its first load has finished.
     */
    private fun loaded(model: ToteViewModel) = model.also { waitFor { !it.state.value.loading } }

    @Test
    fun signInShowsTheServersRefusalThenRemembersTheLogin() {
        val model = loaded(ToteViewModel(app))
        model.login(TestBackend.EMAIL, "wrong")
        waitFor { model.error.value != null }
        assertEquals("Wrong email or password.", model.error.value)
        // A refused sign-in leaves no signed-in email.
        assertNull(model.state.value.email)

        model.login(TestBackend.EMAIL, TestBackend.PASSWORD, remember = true)
        waitFor { model.state.value.email != null && !model.state.value.loading }
        // With remember = true, the credentials can be read back.
        assertEquals(TestBackend.EMAIL to TestBackend.PASSWORD, model.rememberedLogin())
    }

    @Test
    fun aSavedToteAndItsPhotoComeBackToAnEmptyPhone() {
        TestBackend.signIn()
        val model = loaded(ToteViewModel(app))
        model.photo("shelf.jpg").writeBytes(byteArrayOf(1, 2, 3))
        var saved = false
        model.save(Tote(name = "Winter coats", photos = listOf("shelf.jpg"))) { saved = true }
        waitFor { saved }

        // Deleting the local totes file and photo leaves only the server's copy; revision 1 shows
        // it came back from a single save.
        File(app.filesDir, "totes-v1.json").delete()
        model.photo("shelf.jpg").delete()
        val fresh = loaded(ToteViewModel(app))
        assertEquals(listOf("Winter coats" to 1), fresh.state.value.totes.map { it.name to it.revision })
        assertArrayEquals(byteArrayOf(1, 2, 3), fresh.photo("shelf.jpg").readBytes())
    }

    @Test
    fun aDifferingSharedCopyStopsTheSyncAndKeepsTheSavedCopy() {
        TestBackend.signIn()
        val local = Tote(name = "Camping")
        // copy keeps every other field of local, so the shared and saved copies differ only by
        // name.
        SharedApi(app).save(local.copy(name = "Camping gear"))
        ToteStore(app).save(listOf(local))

        val model = loaded(ToteViewModel(app))
        assertEquals("A saved tote differs from the shared version. Your saved copy has been kept.", model.error.value)
        // The conflict puts the model offline and keeps the local name.
        assertTrue(model.state.value.offline)
        assertEquals(listOf("Camping"), model.state.value.totes.map(Tote::name))
    }

    @Test
    fun aQueuedPrinterDiagnosticIsUploaded() {
        TestBackend.signIn()
        PrinterDiagnostics.get(app).record(JSONObject().put("id", "connect-1").put("sequence", 1).put("step", "connect"))
        // Recording only queues the entry; upload happens in the background, hence the wait.
        waitFor { server.diagnostics(TestBackend.EMAIL).isNotEmpty() }
        assertEquals("connect", JSONObject(server.diagnostics(TestBackend.EMAIL).single()).getString("step"))
    }
}
