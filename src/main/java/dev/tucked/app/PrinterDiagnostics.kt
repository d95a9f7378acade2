/*
 * Runs one background loop that uploads queued printer diagnostic reports for the signed-in
 * account and publishes progress through status. record stores a report in the outbox and wakes
 * the loop. Each pass uploads that owner's pending reports oldest first, and acknowledges each one
 * only after its upload returns. A failure ends the pass and leaves the rest queued for a later
 * pass.
 */
package dev.tucked.app

import android.content.Context

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONObject

class PrinterDiagnostics private constructor(context: Context) {
    private val api = SharedApi(context)
    private val outbox = PrinterDiagnosticOutbox(
        context.getSharedPreferences("printer-diagnostic-outbox", Context.MODE_PRIVATE),
    )
    /**
     * Conflated, so many record calls between passes collapse into one wake-up, and trySend never
     * suspends.
     */
    private val signal = Channel<Unit>(Channel.CONFLATED)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutableStatus = MutableStateFlow("Printer diagnostics save automatically.")
    val status: StateFlow<String> = mutableStatus.asStateFlow()

    init {
        scope.launch {
            while (isActive) {
                val owner = api.email
                if (owner != null) {
                    val pending = outbox.pending(owner)
                    if (pending.isNotEmpty()) {
                        mutableStatus.value = "Saving printer diagnostics…"
                        try {
                            for (report in pending) {
                                // The pass stops if the account changed, so one owner's reports
                                // never go up under another.
                                if (api.email != owner) break
                                api.uploadPrinterDiagnostics(report)
                                // The report is removed only if the stored sequence still matches,
                                // so a copy re-queued during upload stays queued.
                                outbox.acknowledge(owner, report)
                            }
                            mutableStatus.value = if (outbox.pending(owner).isEmpty()) {
                                "Printer diagnostics saved."
                            } else {
                                "Saving printer diagnostics…"
                            }
                        } catch (error: Exception) {
                            // Rethrown so that cancelling the scope ends the loop instead of being
                            // reported as an upload failure.
                            if (error is CancellationException) throw error
                            mutableStatus.value = "Diagnostics saved on this phone. Upload will retry."
                        }
                    }
                }
                // Wait for a new report, at most one minute, before the next pass.
                withTimeoutOrNull(60_000) { signal.receive() }
                // Keeps passes at least 750 ms apart even when reports keep arriving.
                delay(750)
            }
        }
    }
    /** Queues the report for the current user, then wakes the upload worker. */
    fun record(report: JSONObject) {
        // With no signed-in account, the report is dropped, not queued.
        val owner = api.email ?: return
        outbox.put(owner, report)
        signal.trySend(Unit)
    }
    companion object {
        @Volatile private var instance: PrinterDiagnostics? = null
        /**
         * The second null check inside the lock stops two racing threads from creating two
         * instances.
         */
        fun get(context: Context): PrinterDiagnostics = instance ?: synchronized(this) {
            instance ?: PrinterDiagnostics(context.applicationContext).also { instance = it }
        }
    }
}
