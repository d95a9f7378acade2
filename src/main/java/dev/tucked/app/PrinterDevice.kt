/*
 * Holds a printer's address, display name and whether it is paired.
 */
package dev.tucked.app

data class PrinterDevice(
    val address: String,
    val name: String,
    val paired: Boolean,
)
