/*
 * Random-UUID label whose code and value are derived from its ID on each read.
 */
package dev.tucked.app

import java.util.UUID

data class BlankLabel(val id: String = UUID.randomUUID().toString()) {
    val code: String
        get() = QrLabels.codeFor(id)

    val value: String
        get() = QrLabels.valueFor(id)
}
