/*
 * Models a storage tote with its contents, tags and label data, plus codes derived for display and
 * search. QR labels go through QrLabels, and a tote recognizes a scan whose key matches an alias,
 * its custom label value or its generated value. cleaned() enforces size limits through require,
 * which throws IllegalArgumentException, and returns a trimmed copy. matches() runs a
 * case-insensitive search over several terms.
 */
package dev.tucked.app

import java.util.UUID

data class Tote(
    val id: String = UUID.randomUUID().toString(),
    val number: Int = 1,
    val name: String = "",
    val location: String = "",
    val items: List<String> = emptyList(),
    val notes: String = "",
    val photos: List<String> = emptyList(),
    val updatedAt: Long = System.currentTimeMillis(),
    val labelValue: String? = null,
    val tags: List<String> = emptyList(),
    val aliases: List<String> = emptyList(),
    val revision: Int = 0,
    val locationId: String? = null,
) {
    /**
     * The number is zero-padded to at least three digits, so 7 gives TOTE-007 and 1234 gives
     * TOTE-1234.
     */
    val code: String get() = "TOTE-${number.toString().padStart(3, '0')}"
    val generatedQrValue: String get() = QrLabels.valueFor(id)
    val qrValue: String get() = labelValue ?: generatedQrValue
    /**
     * When the custom label parses as a tote link, its embedded id drives the code; otherwise the
     * tote's own id does.
     */
    val labelCode: String get() = QrLabels.codeFor(idFromQr(qrValue) ?: id)

    fun recognizesLabel(raw: String): Boolean = QrLabels.key(raw) in labelKeys()

    fun labelKeys(): Set<String> = (aliases + qrValue + generatedQrValue)
        .map(QrLabels::key)
        .toSet()

    fun matches(query: String): Boolean {
        // A blank query splits into one empty string, which every field contains, so it matches
        // every tote.
        val terms = query.trim().split(Regex("\\s+"))
        if (terms.isEmpty()) return true
        // Each term must appear in at least one field.
        return terms.all { term ->
            listOf(
                name,
                location,
                notes,
                code,
                labelCode,
                QrLabels.codeFor(id),
                labelValue.orEmpty(),
                "TK-${id.take(8).uppercase()}",
            )
                .plus(items)
                .plus(tags)
                .any { field -> field.contains(term, ignoreCase = true) }
        }
    }

    fun cleaned(): Tote {
        require(name.isNotBlank()) { "Give your tote a name first." }
        require(name.trim().length <= 80) { "Use a name shorter than 80 characters." }
        require(location.length <= 100) { "Use a shorter location." }
        require(notes.length <= 4000) { "Keep notes under 4,000 characters." }
        // Items are trimmed and blanks dropped before counting, so the 200 limit covers only
        // non-empty entries.
        val cleanedItems = items.map(String::trim).filter(String::isNotEmpty)
        require(cleanedItems.size <= 200 && cleanedItems.all { it.length <= 200 }) {
            "Use up to 200 short item descriptions."
        }
        require(photos.size <= 12) { "Use up to 12 photos per tote." }
        // Called only to validate the custom label; the result is unused.
        labelValue?.let(QrLabels::key)
        // Tags differing only in case keep the first one, so "Xmas" and "xmas" leave "Xmas".
        val cleanedTags = tags
            .map(String::trim)
            .filter(String::isNotBlank)
            .distinctBy(String::lowercase)
        require(cleanedTags.size <= 30 && cleanedTags.all { it.length <= 80 }) {
            "Use up to 30 short search tags."
        }

        return copy(
            name = name.trim(),
            location = location.trim(),
            items = cleanedItems,
            notes = notes.trim(),
            tags = cleanedTags,
        )
    }

    companion object {
        fun idFromQr(raw: String): String? =
            Regex("^tucked://tote/([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})$")
                .matchEntire(raw.trim())
                ?.groupValues
                ?.getOrNull(1)
                ?.lowercase()
    }
}
