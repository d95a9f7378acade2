/*
 * Validated set of 1 to 120 labels with distinct IDs, plus a factory that fills a batch with fresh
 * random labels and a page count for a given format.
 */
package dev.tucked.app

data class LabelBatch(val labels: List<BlankLabel>) {
    init {
        require(labels.size in 1..120) {
            "Choose between 1 and 120 labels."
        }
        require(labels.map { it.id }.distinct().size == labels.size) {
            "Every label must have a different ID."
        }
    }

    fun pageCount(format: LabelFormat): Int {
        // Ceiling division: 13 labels on LETTER (12 per page) gives (13 + 11) / 12 = 2 pages.
        return (labels.size + format.labelsPerPage - 1) / format.labelsPerPage
    }

    companion object {
        fun generate(count: Int): LabelBatch {
            require(count in 1..120) {
                "Choose between 1 and 120 labels."
            }

            return LabelBatch(List(count) { BlankLabel() })
        }
    }
}
