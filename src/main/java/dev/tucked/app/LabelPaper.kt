/*
 * Page size in points plus a margin per side, with a default built from a format's dimensions.
 */
package dev.tucked.app

data class LabelPaper(
    val width: Int,
    val height: Int,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    companion object {
        fun forFormat(format: LabelFormat): LabelPaper {
            // Thermal labels get a 12-point (1/6 inch) margin, every other format 36 points (half
            // an inch).
            val printMargin = if (format == LabelFormat.THERMAL_4X6) 12f else 36f
            return LabelPaper(
                width = format.widthPoints,
                height = format.heightPoints,
                left = printMargin,
                top = printMargin,
                right = printMargin,
                bottom = printMargin,
            )
        }
    }
}
