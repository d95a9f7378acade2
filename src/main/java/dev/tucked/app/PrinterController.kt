/*
 * Drives a Bluetooth Classic thermal label printer over an RFCOMM serial socket: it finds devices,
 * connects, checks status and sends 4 × 6 label jobs built from TSPL commands. Every user action
 * is launched on the main-thread scope and runs inside perform, which takes a mutex so only one
 * operation runs at a time and turns any exception into a state message. Blocking socket work
 * moves to Dispatchers.IO and is wrapped in bounded, which closes the socket when a timer fires so
 * stuck reads or writes fail. Progress, errors and printer replies go through note, which keeps a
 * rolling diagnostic log and publishes it in the shared PrinterState flow. The saved address, name
 * and printConfirmed flag in preferences decide reconnection and whether the user must confirm
 * physical output.
 */
package dev.tucked.app

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.content.ContextCompat
import com.printer.psdk.device.adapter.ConnectedDevice
import com.printer.psdk.device.bluetooth.Connection
import com.printer.psdk.imagep.android.AndroidSourceImage
import com.printer.psdk.tspl.TSPL
import com.printer.psdk.tspl.args.TImage
import com.printer.psdk.tspl.args.TQRCode
import com.printer.psdk.tspl.mark.CorrectLevel
import com.printer.psdk.tspl.mark.ImageMode
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private; instances come only from get, which passes the application context.
 */
class PrinterController private constructor(private val context: Context) {
  /**
   * Null when the device has no Bluetooth service or adapter; refresh then reports supported =
   * false.
   */
  private val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
  /**
   * Holds the keys "address", "name" and "printConfirmed" read and written below.
   */
  private val prefs = context.getSharedPreferences("printer", Context.MODE_PRIVATE)
  /**
   * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate runs each
   * launch's start on the calling main thread without a dispatch.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  /**
   * Taken with tryLock in perform, so a second operation started while one runs is dropped rather
   * than queued.
   */
  private val mutex = Mutex()
  /**
   * Runs the socket-closing tasks scheduled by bounded. It is a daemon thread, so it does not keep
   * the process alive.
   */
  private val timer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
    Thread(task, "printer-timeout").apply { isDaemon = true }
  }
  @Volatile private var socket: BluetoothSocket? = null
  /**
   * Holds at most 30 entries; note trims the oldest.
   */
  private val diagnosticLines = CopyOnWriteArrayList<String>()
  /**
   * Groups every record of one operation; beginDiagnostic replaces it.
   */
  private var diagnosticId = UUID.randomUUID().toString()
  /**
   * Incremented in each note, so records within one diagnosticId are ordered 1, 2, 3 and so on.
   */
  private var diagnosticSequence = 0

  /**
   * Starts a fresh log for one operation: a new id, a sequence restarting at 1 and an empty line
   * list, then the label as the first line.
   */
  @Synchronized
  private fun beginDiagnostic(label: String) {
    diagnosticId = UUID.randomUUID().toString()
    diagnosticSequence = 0
    diagnosticLines.clear()
    note(label)
  }

  @Synchronized
  private fun note(message: String) {
    // Control characters become spaces so each entry stays on one line, and the entry is cut to
    // 300 characters.
    val clean = message.replace(Regex("[\\p{Cntrl}]"), " ").take(300)
    diagnosticLines += "${Instant.now()} · $clean"
    // Drops the oldest entries until 30 remain; for example, a 31st note removes the first line.
    while (diagnosticLines.size > 30) diagnosticLines.removeAt(0)
    update {
      it.copy(
        diagnostics = buildString {
          appendLine("ToteRecall ${BuildConfig.VERSION_NAME} · BEEPRT BY-480BT")
          diagnosticLines.joinToString("\n").let(::append)
        },
      )
    }
    // Each note also stores a JSON record with the whole current line list, so the latest record
    // of an id holds the complete log so far.
    PrinterDiagnostics.get(context).record(
      JSONObject()
        .put("id", diagnosticId)
        .put("sequence", ++diagnosticSequence)
        .put("appVersion", BuildConfig.VERSION_NAME)
        .put("device", "${Build.MANUFACTURER} ${Build.MODEL}".take(120))
        .put("android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})".take(40))
        .put("profile", "BY-480BT manufacturer 1.3.2.20")
        .put("lines", JSONArray(diagnosticLines.toList())),
    )
  }
  /**
   * Starts with only the saved printer name; the other fields are filled in by refresh, which init
   * calls.
   */
  private val mutable = MutableStateFlow(
    PrinterState(
      savedName = prefs.getString("name", null),
    ),
  )
  val state = mutable.asStateFlow()

  /**
   * API 31 and above use the Nearby devices permissions. Older versions need fine location to
   * discover devices.
   */
  val permissions: Array<String>
    get() = if (Build.VERSION.SDK_INT >= 31) {
      arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
      arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

  /**
   * True only when every permission in the list is granted.
   */
  private val allowed: Boolean
    get() = permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

  /**
   * StateFlow.update retries on a concurrent change, so the block may run more than once and must
   * not have side effects.
   */
  private fun update(block: (PrinterState) -> PrinterState) {
    mutable.update(block)
  }

  /**
   * Recomputes the flags from the adapter, permissions and socket. Connected requires Bluetooth to
   * be ready as well as an open socket.
   */
  fun refresh() {
    val permitted = allowed
    val ready = permitted && adapter?.isEnabled == true
    update {
      it.copy(
        supported = adapter != null,
        enabled = ready,
        permitted = permitted,
        connected = ready && socket?.isConnected == true,
      )
    }
    // Bonded devices are added without discovery, so a paired printer appears at once.
    if (ready) adapter?.bondedDevices.orEmpty().forEach(::addDevice)
  }

  /**
   * Receives Bluetooth broadcasts registered in init and keeps the device list and connection
   * state in step with them.
   */
  private val receiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      when (intent.action) {
        // Discovery results are ignored while permissions are missing.
        BluetoothDevice.ACTION_FOUND -> if (allowed) {
          val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
          if (device != null) addDevice(device)
        }
        // Ends scanning. The "not found" message is shown only when the list is still empty.
        BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> update {
          it.copy(
            scanning = false,
            message = if (it.devices.isEmpty()) "No BEEPRT found. Keep it nearby, disconnect other phones and search again." else it.message,
          )
        }
        BluetoothAdapter.ACTION_STATE_CHANGED -> {
          // Turning Bluetooth off or losing permission closes the socket before the flags are
          // recomputed.
          if (!allowed || adapter?.isEnabled != true) disconnect()
          refresh()
        }
        BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
          val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
          // Only a link drop for the printer of the open socket triggers disconnect; other devices
          // are ignored.
          if (device?.address == socket?.remoteDevice?.address) disconnect()
        }
      }
    }
  }

  /**
   * Registered once per instance; since get keeps a single instance, there is one registration for
   * the process.
   */
  init {
    ContextCompat.registerReceiver(
      context,
      receiver,
      IntentFilter().apply {
        addAction(BluetoothDevice.ACTION_FOUND)
        addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
      },
      ContextCompat.RECEIVER_EXPORTED,
    )
    refresh()
  }

  /**
   * Keeps only named devices whose name contains "480" or "BEEPRT" (case-insensitive), or whose
   * address is the saved one.
   */
  private fun addDevice(device: BluetoothDevice) {
    val name = device.name ?: return
    if (!name.contains("480", true) && !name.contains("BEEPRT", true) &&
      device.address != prefs.getString("address", null)
    ) return
    // Skips names ending in "-LE" and LE-only devices, because the connection uses a Classic SPP
    // socket.
    if (name.endsWith("-LE", true) || device.type == BluetoothDevice.DEVICE_TYPE_LE) return
    val found = PrinterDevice(device.address, name, device.bondState == BluetoothDevice.BOND_BONDED)
    // Replaces any entry with the same address, then sorts by name, so repeated discovery results
    // never create duplicates.
    update { state ->
      state.copy(
        devices = (state.devices.filterNot { it.address == found.address } + found)
          .sortedBy { it.name },
      )
    }
  }

  @SuppressLint("MissingPermission")
  fun scan() {
    // Refreshes first so the enabled flag below is current.
    refresh()
    if (!state.value.enabled || !allowed) return
    // Cancels any discovery still running before starting again.
    stopScan()
    update { it.copy(devices = emptyList(), message = "Looking for your BEEPRT…") }
    // Re-adds paired devices after clearing the list, because discovery may not report them.
    adapter?.bondedDevices.orEmpty().forEach(::addDevice)
    // startDiscovery returns false when the request is refused. Results then arrive through the
    // receiver, and scanning ends on ACTION_DISCOVERY_FINISHED.
    val started = adapter?.startDiscovery() == true
    update {
      it.copy(
        scanning = started,
        message = if (started) "Looking for your BEEPRT…" else "Couldn't search. Check Bluetooth permissions and try again.",
      )
    }
  }

  @SuppressLint("MissingPermission")
  fun stopScan() {
    // cancelDiscovery is attempted only with permissions, and its exceptions are swallowed.
    if (allowed) runCatching { adapter?.cancelDiscovery() }
    update { it.copy(scanning = false) }
  }

  /**
   * Returns the launched Job. The call does nothing if another operation holds the mutex.
   */
  fun connect(device: PrinterDevice) = scope.launch {
    perform {
      beginDiagnostic("Bluetooth connection")
      connectNow(device)
    }
  }

  /**
   * Needs a saved address; without one it returns before changing state.
   */
  fun reconnect() {
    val address = prefs.getString("address", null) ?: return
    // perform's finally clears this flag when the connect operation ends.
    update { it.copy(reconnecting = true) }
    connect(
      PrinterDevice(
        address,
        prefs.getString("name", null) ?: "BEEPRT",
        true,
      ),
    )
  }

  /**
   * Throws on failure; perform turns the exception into the user message.
   */
  @SuppressLint("MissingPermission")
  private suspend fun connectNow(device: PrinterDevice) {
    refresh()
    check(state.value.enabled) { "Turn on Bluetooth and allow Nearby devices access." }
    stopScan()
    // Closes any previous socket so only one socket is ever held in the field.
    disconnect(showMessage = false)
    update { it.copy(message = "Connecting to ${device.name}…") }
    val bluetooth = checkNotNull(adapter)
    val next = bluetooth.getRemoteDevice(device.address)
      .createRfcommSocketToServiceRecord(Connection.SPP_UUID)
    // Stored before connecting so that disconnect, run by the receiver or on failure, can close
    // this socket mid-attempt.
    socket = next
    note("Connecting: Classic Bluetooth SPP; bond state ${bluetooth.getRemoteDevice(device.address).bondState}")
    try {
      // The blocking connect runs on IO. bounded closes the socket after 20 s, which makes connect
      // throw.
      withContext(Dispatchers.IO) { bounded(next, 20_000L) { next.connect() } }
      // A different printer resets printConfirmed, so the next job asks the user again to confirm
      // physical output.
      if (prefs.getString("address", null) != device.address) prefs.edit().putBoolean("printConfirmed", false).apply()
      prefs.edit()
        .putString("address", device.address)
        .putString("name", device.name)
        .apply()
      update { it.copy(connected = true, savedName = device.name, connectedName = device.name) }
      note("Classic Bluetooth SPP connected")
      update { it.copy(message = "Connected. Print a test label to check output.") }
    } catch (failure: Exception) {
      // Clears the field and closes the half-open socket. The message stays as it is, because
      // perform replaces it with the thrown text.
      disconnect(showMessage = false)
      throw IOException("Couldn't connect. Turn on the printer, close other printing apps and try again.", failure)
    }
  }

  /**
   * Runs one operation under the mutex and sets busy around it. It logs the failure and up to four
   * entries of its cause chain, the failure itself included, and shows the top-level message.
   */
  private suspend fun perform(block: suspend () -> Unit) {
    if (!mutex.tryLock()) return
    update { it.copy(busy = true) }
    try {
      block()
    } catch (failure: Exception) {
      note("Operation failed: ${failure.message ?: "connection error"}")
      generateSequence<Throwable>(failure) { it.cause }.take(4).forEach { error ->
        note("${error.javaClass.simpleName}: ${error.message ?: "no detail"}")
      }
      update { it.copy(message = failure.message ?: "Printer connection failed.") }
    } finally {
      update { it.copy(busy = false, reconnecting = false) }
      // Unlocks in finally, so an exception never leaves the controller stuck busy.
      mutex.unlock()
    }
  }

  fun checkStatus() = scope.launch {
    perform {
      // Fails before beginDiagnostic, so without a socket the previous diagnostic log is kept.
      val active = socket ?: throw IOException("Connect the printer first.")
      beginDiagnostic("Printer status check")
      val reply = try {
        withContext(Dispatchers.IO) {
          // The outer 4 s limit covers the write and the 2 s read. If the printer stalls, the
          // socket is closed and the catch below runs.
          bounded(active, 4_000L) {
            // Sends the SDK's status query without a connected-device adapter, writing the bytes
            // directly to the socket.
            active.outputStream.write(TSPL.generic(ConnectedDevice.NONE).state().command().binary())
            active.outputStream.flush()
            readReply(active, 2_000L)
          }
        }
      } catch (failure: Exception) {
        disconnect(showMessage = false)
        throw IOException("Connection lost. Check the printer and reconnect.", failure)
      }
      update {
        it.copy(
          connected = active.isConnected,
          message = if (reply.isEmpty()) "No status reply. Check the printer's light and paper." else "Printer replied. Status details saved in diagnostics.",
        )
      }
    }
  }

  // Closes the socket if the block is still running when the timeout expires.
  private fun <T> bounded(active: BluetoothSocket, milliseconds: Long, block: () -> T): T {
    // Closing the socket from the timer thread makes blocking reads or writes on it fail with an
    // exception inside block.
    val close = timer.schedule({ runCatching(active::close) }, milliseconds, TimeUnit.MILLISECONDS)
    return try {
      block()
    } finally {
      // Cancelling after block finishes keeps a late timer from closing a healthy socket. Passing
      // false does not interrupt a close already running.
      close.cancel(false)
    }
  }

  /**
   * Polls rather than blocking on read, so it can stop on the deadline. It ends at the deadline,
   * at 128 bytes, at end of stream, or after 100 ms of silence once a byte has arrived.
   */
  private fun readReply(active: BluetoothSocket, waitMilliseconds: Long): ByteArray {
    val input = active.inputStream
    val response = ByteArrayOutputStream()
    val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(waitMilliseconds)
    var lastByteAt = System.nanoTime()
    while (System.nanoTime() < deadline && response.size() < 128) {
      // available() keeps read() from blocking. An empty stream sleeps 20 ms and checks again.
      if (input.available() > 0) {
        val value = input.read()
        if (value < 0) break
        response.write(value)
        lastByteAt = System.nanoTime()
      } else if (response.size() > 0 && System.nanoTime() - lastByteAt > TimeUnit.MILLISECONDS.toNanos(100)) {
        break
      } else {
        Thread.sleep(20)
      }
    }
    return response.toByteArray().also { reply ->
      note(
        if (reply.isEmpty()) "Printer response: none"
        else "Printer response (hex): ${reply.joinToString(" ") { "%02X".format(it.toInt() and 0xff) }}",
      )
    }
  }

  /**
   * Writes the job in pieces of at most 1024 bytes with a 10 ms pause after each; the whole
   * transfer must finish within 45 s.
   */
  private fun sendJob(active: BluetoothSocket, bytes: ByteArray) {
    note("Sending ${bytes.size} bytes in 1024-byte chunks")
    var offset = 0
    val started = System.nanoTime()
    try {
    bounded(active, 45_000L) {
      while (offset < bytes.size) {
        val count = minOf(1024, bytes.size - offset)
        active.outputStream.write(bytes, offset, count)
        active.outputStream.flush()
        offset += count
        // Logs every 32 full chunks. A final partial chunk leaves offset off a 32,768 multiple, so
        // the last step is not logged here.
        if (offset % 32_768 == 0) note("Transfer progress: $offset of ${bytes.size} bytes")
        Thread.sleep(10)
      }
    }
    } catch (failure: Exception) {
      // The offset shows how far the transfer got before the exception is rethrown unchanged.
      note("Transfer stopped after $offset of ${bytes.size} bytes")
      throw failure
    }
    note("Transfer duration: ${TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started)} ms")
    note("Transfer complete; waiting for any printer reply (no status command sent)")
  }

  /**
   * Reads any reply within 750 ms only so readReply logs it. It returns false, so callers treat
   * output as unconfirmed and leave confirmation to the user.
   */
  private fun observeJob(active: BluetoothSocket): Boolean {
    bounded(active, 2_000L) {
      readReply(active, 750L)
    }
    note("Physical output awaiting user confirmation")
    return false
  }

  /**
   * Reuses an open socket; otherwise reconnects to the saved printer on the caller's coroutine,
   * inside the same perform.
   */
  private suspend fun readySocket(): BluetoothSocket {
    val active = socket
    if (active == null || !active.isConnected) {
      val address = prefs.getString("address", null) ?: throw IOException("Choose your printer first.")
      update { it.copy(reconnecting = true) }
      connectNow(
        PrinterDevice(
          address,
          prefs.getString("name", null) ?: "BEEPRT",
          true,
        ),
      )
    }
    // connectNow either sets the socket or throws, so the fallback here covers a disconnect that
    // happens in between.
    return socket ?: throw IOException("Connect the printer first.")
  }

  /**
   * Asks for confirmation when forced, or when output is unconfirmed and the user has never
   * confirmed a print. For example, count 2 gives "2 labels sent…".
   */
  private fun recordResult(count: Int, observed: Boolean, ask: Boolean = false) {
    val askToConfirm = ask || (!observed && !prefs.getBoolean("printConfirmed", false))
    update {
      it.copy(
        awaitingConfirmation = askToConfirm,
        message = if (observed) "Printer finished processing the job." else "$count label${if (count == 1) "" else "s"} sent, but the printer has not confirmed completion.",
      )
    }
  }

  /**
   * The stored flag also gates batches in print. Answering no sets it back to false.
   */
  fun confirmPrint(printed: Boolean) {
    prefs.edit().putBoolean("printConfirmed", printed).apply()
    note(if (printed) "User confirmed physical output" else "User reported no output")
    update {
      it.copy(
        awaitingConfirmation = false,
        message = if (printed) "Test complete. Your printer is ready." else "No output reported. Printer diagnostics will upload automatically.",
      )
    }
  }

  fun nativeTest() = scope.launch {
    perform {
      beginDiagnostic("Native text + QR test")
      update { it.copy(awaitingConfirmation = false, message = "Preparing native test label…") }
      // May reconnect, and can throw before anything is sent.
      val active = readySocket()
      val observed = withContext(Dispatchers.IO) {
        sendJob(active, nativeTestCommands(QrLabels.valueFor(UUID.randomUUID().toString())))
        update { it.copy(message = "Waiting for the printer…") }
        observeJob(active)
      }
      // ask = true always prompts, because this label exists to check physical output.
      recordResult(1, observed, ask = true)
    }
  }

  /**
   * The PDF is produced by the supplied suspend function only after a socket is ready.
   */
  fun print(pdf: suspend () -> File) = scope.launch {
    perform {
      beginDiagnostic("4 x 6 bitmap label job")
      update { it.copy(awaitingConfirmation = false, message = "Preparing label…") }
      val active = readySocket()
      val file = pdf()
      var sent = 0
      var observed = false
      try {
        withContext(Dispatchers.IO) {
          PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
            repeat(renderer.pageCount) { index ->
              update { it.copy(message = "Sending label ${index + 1} of ${renderer.pageCount}…") }
              // 288 × 432 points is 4 × 6 inches at 72 points per inch; any other page size fails
              // the job.
              renderer.openPage(index).use { page ->
                require(page.width == 288 && page.height == 432) {
                  "Choose 4 × 6 labels for the BEEPRT."
                }
                // 812 pixels across 4 inches is 203 pixels per inch, and 1218 pixels across 6
                // inches is the same.
                val bitmap = Bitmap.createBitmap(812, 1_218, Bitmap.Config.ARGB_8888)
                try {
                  // White first, since render draws onto the bitmap and transparent pixels would
                  // otherwise remain.
                  bitmap.eraseColor(Color.WHITE)
                  page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                  sendJob(active, encodePrinterPage(bitmap))
                  sent += 1
                } finally {
                  bitmap.recycle()
                }
              }
              update { it.copy(message = "Waiting for the printer…") }
              observed = observeJob(active)
              // Until the user has confirmed a print, only the first page is sent. For example, a
              // 3-page PDF stops after page 1 with "Printing stopped after 1 label sent…".
              if (!observed && !prefs.getBoolean("printConfirmed", false) && index < renderer.pageCount - 1) {
                throw IOException("Confirm a Native test label prints before running a batch. The rest of this batch was stopped.")
              }
            }
          }
        }
        recordResult(sent, observed)
      } catch (failure: Exception) {
        note("Job stopped: ${failure.message}")
        // Any failure, a wrong page size included, closes the socket, so the next job reconnects.
        disconnect(showMessage = false)
        throw IOException(
          "Printing stopped after $sent label${if (sent == 1) "" else "s"} sent. ${failure.message} Check the labels before retrying.",
          failure,
        )
      }
    }
  }

  /**
   * Clears the field before closing, so other threads see null rather than a closing socket. Close
   * errors are ignored.
   */
  fun disconnect(showMessage: Boolean = true) {
    val active = socket
    socket = null
    runCatching { active?.close() }
    update { it.copy(connected = false, message = if (showMessage) "Printer disconnected. Tap Connect to reconnect." else it.message) }
  }

  companion object {
    @Volatile private var instance: PrinterController? = null

    /**
     * Double-checked locking on the companion; the volatile field makes the published instance
     * visible to every thread.
     */
    fun get(context: Context): PrinterController =
      instance ?: synchronized(this) {
        // Keeps the application context, not the caller's, for the singleton's lifetime.
        instance ?: PrinterController(context.applicationContext).also { instance = it }
      }
  }
}

// Job header: 64 zero bytes followed by the label setup commands.
internal fun beeprtJobHeader(): ByteArray =
    ByteArray(64) + ("SIZE 101.60 mm,152.40 mm\r\n" +
        "SET RIBBON OFF\r\n" +
        "GAP 3 mm,0 mm\r\n" +
        "DENSITY 8\r\n" +
        "SPEED 4\r\n" +
        "CLS\r\n")
        .toByteArray(Charsets.US_ASCII)

/**
 * Only accepts 812 × 1218 bitmaps, the size print renders, and returns one complete job: header,
 * image command and print command.
 */
internal fun encodePrinterPage(bitmap: Bitmap): ByteArray {
    require(bitmap.width == 812 && bitmap.height == 1218)
    // 832 is a multiple of 8 and 812 is not; the extra 20 columns on the right stay white.
    val page = Bitmap.createBitmap(
        832,
        1218,
        Bitmap.Config.ARGB_8888,
    )
    try {
        // The bitmap returned by thermalImage is drawn at the origin and then recycled; the caller
        // still owns and recycles the input bitmap.
        thermalImage(bitmap).also { pixels ->
            try {
                page.eraseColor(Color.WHITE)
                Canvas(page).drawBitmap(pixels, 0f, 0f, null)
            } finally {
                pixels.recycle()
            }
        }
        // compress(false) and the fixed canvas size keep the output length constant, which the
        // fixed offset below relies on.
        val job =
            TSPL.generic(ConnectedDevice.NONE)
                .image(
                    TImage.builder()
                        .x(0)
                        .y(0)
                        .image(AndroidSourceImage(page))
                        .compress(false)
                        .reverse(true)
                        .mode(ImageMode.OR)
                        .grayThreshold(175)
                        .build(),
                )
                .print(1)
                .command()
                .binary()
        // Byte offset where the generated BITMAP command ends and the SDK's print trailer begins.
        val bitmapEnd = 126694
        // Fails with IllegalStateException if the SDK output does not end with exactly this
        // trailer at that offset; print turns the error into a stopped job.
        check(job.copyOfRange(bitmapEnd, job.size).contentEquals("\r\n\r\nPRINT 1,1\r\n".toByteArray(Charsets.US_ASCII)))
        // Replaces the SDK trailer, which starts with two line breaks, with one that has a single
        // line break before PRINT 1,1, and puts the job header in front.
        return beeprtJobHeader() + job.copyOfRange(0, bitmapEnd) + "\r\nPRINT 1,1\r\n".toByteArray(Charsets.US_ASCII)
    } finally {
        // The padded page is recycled even when encoding or the check throws.
        page.recycle()
    }
}

/**
 * Builds the test label from a raw TEXT line and a BAR line, then an SDK QR code with high error
 * correction whose output ends with its print command. All positions are in printer dots.
 */
internal fun nativeTestCommands(qr: String): ByteArray {
    val text = "TEXT 48,48,\"3\",0,1,1,\"ToteRecall printer test\"\r\nBAR 48,110,240,8\r\n".toByteArray(Charsets.US_ASCII)
    val qrCode = TSPL.generic(ConnectedDevice.NONE)
        .qrcode(TQRCode.builder().x(80).y(180).correctLevel(CorrectLevel.H).cellWidth(6).content(qr).build())
        .print(1)
        .command()
        .binary()
    return beeprtJobHeader() + text + qrCode
}
