/*
 * Per-label print data: value and code text, with an optional tote and photo file.
 */
package dev.tucked.app

import java.io.File

internal data class LabelContent(
    val value: String,
    val code: String,
    val tote: Tote? = null,
    val photo: File? = null,
)
