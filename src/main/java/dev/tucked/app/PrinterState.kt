package dev.tucked.app

/** Snapshot of the printer section. */
data class PrinterState(
    val supported: Boolean = true,
    val enabled: Boolean = false,
    val permitted: Boolean = false,
    val scanning: Boolean = false,
    val devices: List<PrinterDevice> = emptyList(),
    val savedName: String? = null,
    val connected: Boolean = false,
    val connectedName: String? = null,
    val reconnecting: Boolean = false,
    val busy: Boolean = false,
    val awaitingConfirmation: Boolean = false,
    val diagnostics: String = "No print attempted.",
    val message: String = "Turn on your BEEPRT and load 4 × 6 labels."
)
