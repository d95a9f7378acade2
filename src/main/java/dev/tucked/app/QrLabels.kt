package dev.tucked.app

object QrLabels {
    /** What gets encoded in a tote's printed QR code. */
    fun valueFor(id: String): String = "tucked://tote/$id"

    /** Short, human code printed under the QR for manual lookup. */
    fun codeFor(id: String): String = "TR-${id.take(8).uppercase()}"

    /**
     * The stable identity of a scanned label. A Tucked QR is translated to its tote
     * id; anything else keeps its exact raw text, under a different prefix so the
     * two families can never collide with each other.
     * Rejects empty, NUL-containing, or oversized (over 2048 UTF-8 bytes) payloads.
     */
    fun key(raw: String): String {
        require(raw.isNotBlank()) { "That QR label is empty. Try another label." }
        // The limit counts UTF-8 bytes, not characters, so 1,000 three-byte characters (3,000
        // bytes) are rejected.
        require(
            raw.toByteArray(Charsets.UTF_8).size <= 2_048 && '\u0000' !in raw
        ) {
            "That QR code contains too much data for a tote label. Try a simpler label."
        }
        val toteId = Tote.idFromQr(raw)
        return if (toteId != null) "tucked:$toteId"
        else "external:$raw"
    }

    fun find(totes: List<Tote>, raw: String): Tote? {
        // Validates the label before matching.
        key(raw)
        return totes.firstOrNull { it.recognizesLabel(raw) }
    }

    /** Rejects a set where two totes recognize the same physical label. */
    fun checkUnique(totes: List<Tote>) {
        val seen = mutableMapOf<String, Tote>()
        totes.forEach { tote ->
            tote.labelKeys().forEach { label ->
                val owner = seen.putIfAbsent(label, tote)
                // A repeated key passes when it maps back to the same tote id, so duplicate keys
                // within one tote, or the same tote listed twice, are not rejected.
                require(owner == null || owner.id == tote.id) {
                    "That QR label already belongs to ${owner?.name}. Scan it to open that tote."
                }
            }
        }
    }
}
