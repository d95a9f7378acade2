/*
 * Drives the printer setup dialog with Robolectric's Bluetooth shadows playing a bonded printer,
 * and records every byte the app writes to the socket so the printer commands can be checked.
 * openAndConnect enables the adapter, bonds two devices, prepares the recording socket, swaps
 * MainActivity's content for the dialog alone, and connects. Tests then click through the test
 * label, status check, label print and disconnect steps, or upload of diagnostics. The pdf field
 * feeds the dialog's file supplier, and its files are built with PdfDocument through the shadow
 * PDF classes. Two tests also exercise SimpleCheck and the diagnostic outbox directly.
 */
package dev.tucked.app

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.ClipboardManager
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import androidx.activity.compose.setContent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.printer.psdk.device.adapter.ConnectedDevice
import com.printer.psdk.device.adapter.ReadOptions
import com.printer.psdk.device.adapter.types.ConnectionState
import com.printer.psdk.device.bluetooth.Connection
import com.printer.psdk.frame.father.types.lifecycle.Lifecycle
import com.printer.psdk.frame.father.types.lifecycle.SimpleCheck
import dev.tucked.stub.robolectric.ShadowPdfDocument
import dev.tucked.stub.robolectric.ShadowPdfRenderer
import dev.tucked.stub.robolectric.ShadowPdfRendererPage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.PipedOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice

/** The printer dialog in MainActivity, with Robolectric's Bluetooth shadows as the BEEPRT and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h3000dp", shadows = [ShadowPdfDocument::class, ShadowPdfRenderer::class, ShadowPdfRendererPage::class])
class PrinterTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val server = TestBackend.start().also {
        TestBackend.signIn()
        // The singletons outlive a test; each test starts its own.
        listOf(PrinterController::class.java, PrinterDiagnostics::class.java).forEach { it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null) }
        // Both Bluetooth permissions are granted up front, so scan and connect are not held up by
        // a permission request.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stop() = server.stop()

    private val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * The app's writer thread fills this buffer and the test drains it; both sides lock on it.
     */
    private val sent = ByteArrayOutputStream()
    private val messages = mutableListOf<String>()
    /**
     * The dialog reads this only when Print label is clicked, so each test sets it first; the !!
     * fails if it was never set.
     */
    private var pdf: File? = null

    private fun text(value: String, substring: Boolean = false): SemanticsNodeInteraction {
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(value, substring)).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNodeWithText(value, substring)
    }

    private fun click(value: String, substring: Boolean = false) = text(value, substring).performScrollTo().performClick()

    private fun device(address: String, name: String) = ShadowBluetoothDevice.newInstance(address).also {
        shadowOf(it).setName(name)
        // Only bonded devices appear in the adapter's bonded set that the dialog lists.
        shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED)
    }

    /** The socket Robolectric hands out for the printer; what the app writes to it is kept in [sent]. */
    private fun socket(): BluetoothSocket = adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(Connection.SPP_UUID).also {
        // Both write overloads are replaced, so bytes land in sent instead of the unconnected
        // pipe.
        shadowOf(it).setOutputStream(object : PipedOutputStream() {
            override fun write(b: Int) = synchronized(sent) { sent.write(b) }
            override fun write(b: ByteArray, off: Int, len: Int) = synchronized(sent) { sent.write(b, off, len) }
        })
    }

    /**
     * ISO-8859-1 maps each byte to one char of the same code, so string offsets equal byte offsets
     * and bitmap bytes survive; reset makes each call return only the bytes written since the last
     * call.
     */
    private fun sent(): String = synchronized(sent) { String(sent.toByteArray(), Charsets.ISO_8859_1).also { sent.reset() } }

    /** A PDF whose pages are black in their top-left quarter. */
    private fun pdf(width: Int, height: Int, pages: Int = 1) = File(context.cacheDir, "${width}x$height-$pages.pdf").also { file ->
        val document = PdfDocument()
        repeat(pages) { index ->
            val page = document.startPage(PdfDocument.PageInfo.Builder(width, height, index + 1).create())
            // A default Paint fills in black, covering the top-left quarter of each page.
            page.canvas.drawRect(0f, 0f, width / 2f, height / 2f, Paint())
            document.finishPage(page)
        }
        file.outputStream().use(document::writeTo)
        document.close()
    }

    private fun openAndConnect(): BluetoothSocket {
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(device(ADDRESS, "BY-480BT"), device("00:11:22:33:44:66", "BY-480BT-LE")))
        val socket = socket()
        rule.runOnUiThread {
            // The lambdas ignore dismissal, collect user messages into messages, and supply the
            // current pdf.
            rule.activity.setContent { PrinterSetupDialog({}, { messages += it }, { pdf!! }, "Print label") }
        }
        text("name=BY-480BT,", substring = true)
        // The second bonded device, named BY-480BT-LE, must not be listed.
        assertTrue(rule.onAllNodesWithText("BY-480BT-LE", substring = true).fetchSemanticsNodes().isEmpty())
        click("name=BY-480BT,", substring = true)
        text("Connected: BY-480BT")
        return socket
    }

    @Test
    fun printerSetupConnectsTestsPrintsAndDisconnects() {
        val socket = openAndConnect()

        click("Print native test label")
        text("Did the label print?")
        val test = sent()
        // 64 zero bytes come first; 101.60 x 152.40 mm is 4 x 6 in at 25.4 mm per inch.
        assertTrue(test.startsWith("\u0000".repeat(64) + "SIZE 101.60 mm,152.40 mm\r\n"))
        assertTrue(test.contains("TEXT 48,48,\"3\",0,1,1,\"ToteRecall printer test\"\r\nBAR 48,110,240,8\r\nQRCODE 80,180,H,6,A,0,\"tucked://tote/"))
        assertTrue(test.endsWith("\"\r\nPRINT 1,1\r\n"))
        click("Yes")
        text("Test complete. Your printer is ready.")

        // One byte waiting on the input stream serves as the printer's reply to the status query.
        shadowOf(socket).inputStreamFeeder.write(0)
        click("Check printer status")
        text("Printer replied. Status details saved in diagnostics.")
        // The status check sends only these three bytes.
        assertEquals("\u001b!?", sent())

        pdf = pdf(288, 432)
        click("Print label")
        text("1 label sent, but the printer has not confirmed completion.")
        val job = sent()
        // "BITMAP 0,0,104,1218,1," is 22 characters long, so data indexes the first raster byte;
        // the raster runs 104 * 1218 = 126,672 bytes.
        val data = job.indexOf("BITMAP 0,0,104,1218,1,") + 22
        // A one-page PDF yields exactly one BITMAP command.
        assertEquals(1, job.split("BITMAP").size - 1)
        // A 0 bit prints: the black corner is 0 bits, the white rest 1 bits.
        assertEquals(0x00, job[data].code)
        // The last byte lies in the white bottom-right corner.
        assertEquals(0xFF, job[data + 104 * 1218 - 1].code)
        // Nothing but the print command follows the raster.
        assertEquals("\r\nPRINT 1,1\r\n", job.substring(data + 104 * 1218))

        pdf = pdf(612, 792)
        click("Print label")
        // A Letter-size page (612 x 792 points) is refused before any label is sent.
        text("Printing stopped after 0 labels sent. Choose 4 × 6 labels for the BEEPRT. Check the labels before retrying.")

        // The Bluetooth device shadows are reset and a fresh recording socket is prepared before
        // Reconnect.
        ShadowBluetoothDevice.reset()
        socket()
        click("Reconnect BY-480BT")
        text("Connected: BY-480BT")
        click("Disconnect")
        text("Saved: BY-480BT")
        text("Printer disconnected. Tap Connect to reconnect.")

        click("Copy diagnostics")
        // Only the copy confirmation goes through the message callback; the earlier statuses are
        // shown inside the dialog.
        assertEquals(listOf("Printer diagnostics copied."), messages)
        assertTrue(context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.contains("Classic Bluetooth SPP connected"))
    }

    @Test
    fun batchStopsAfterItsFirstLabelUntilATestLabelIsConfirmed() {
        openAndConnect()
        pdf = pdf(288, 432, pages = 2)
        click("Print label")
        text("Printing stopped after 1 label sent. Confirm a Native test label prints before running a batch.", substring = true)
        // Of the two pages, only the first reaches the printer, since no test label was confirmed
        // in this test.
        assertEquals(1, sent().split("BITMAP").size - 1)
    }

    @Test
    fun printerStepsAreUploadedForTheSignedInUser() {
        openAndConnect()
        // The upload happens in the background, so the test polls the server's record for this
        // account.
        rule.waitUntil(20_000) { server.diagnostics(TestBackend.EMAIL).any { "Classic Bluetooth SPP connected" in it } }
        text("Printer diagnostics saved.")
        // The account holds exactly one diagnostics entry.
        assertEquals("BY-480BT manufacturer 1.3.2.20", JSONObject(server.diagnostics(TestBackend.EMAIL).single()).getString("profile"))
    }

    @Test
    fun printerNameCheckAcceptsAnyAllowedModelAndDisconnectsOthers() {
        var disconnects = 0
        fun printer(name: String) = Lifecycle {
            object : ConnectedDevice {
                override fun deviceName() = name
                /**
                 * The counter shows how many times the check disconnects a device.
                 */
                override fun disconnect() { disconnects++ }
                override fun connectionState() = ConnectionState.CONNECTED
                override fun read(options: ReadOptions?): ByteArray? = null
            }
        }
        val check = SimpleCheck(arrayOf("by-480bt", "by-420bt"))
        // The allowed names are lower case and the device names upper case, so the match ignores
        // case.
        assertTrue(check.check(printer("BY-480BT")) && check.check(printer("BY-420BT")))
        assertThrows(IOException::class.java) { check.check(printer("Headphones")) }
        // The rejected device is disconnected exactly once before the IOException.
        assertEquals(1, disconnects)
    }

    @Test
    fun outboxReplacesByIdKeepsOwnersApartAndIgnoresStaleAcknowledgements() {
        val outbox = PrinterDiagnosticOutbox(context.getSharedPreferences("outbox-test", 0))
        val first = JSONObject().put("id", "a").put("sequence", 1)
        outbox.put("ann", first)
        outbox.put("bob", JSONObject().put("id", "b").put("sequence", 1))
        // A second put for the same owner and id replaces the first entry.
        outbox.put("ann", JSONObject().put("id", "a").put("sequence", 2))
        // Acknowledging the replaced sequence 1 entry leaves the newer sequence 2 entry pending.
        outbox.acknowledge("ann", first)
        assertEquals(listOf(2), outbox.pending("ann").map { it.getInt("sequence") })
        outbox.acknowledge("ann", outbox.pending("ann").single())
        assertEquals(0, outbox.pending("ann").size)
        assertEquals(1, outbox.pending("bob").size)
        repeat(40) { outbox.put("ann", JSONObject().put("id", "r$it").put("sequence", 1)) }
        // After 41 entries have been put for two owners, 32 remain pending in total, so the outbox
        // drops entries beyond that count.
        assertEquals(32, outbox.pending("ann").size + outbox.pending("bob").size)
    }

    private companion object {
        const val ADDRESS = "00:11:22:33:44:55"
    }
}
