/*
 * Starts as loading, online and not failed, with no totes and no email.
 */
package dev.tucked.app

data class StorageState(
    val loading: Boolean = true,
    val busy: Boolean = false,
    val failed: Boolean = false,
    val totes: List<Tote> = emptyList(),
    val email: String? = null,
    val offline: Boolean = false,
)
