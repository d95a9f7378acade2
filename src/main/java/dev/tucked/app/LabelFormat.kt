/*
 * Page formats with display title, file name tag, labels per page and page size in points, 72 per
 * inch, so 288 x 432 is 4 x 6 inches.
 */
package dev.tucked.app

enum class LabelFormat(
    val title: String,
    val fileTag: String,
    val labelsPerPage: Int,
    val widthPoints: Int,
    val heightPoints: Int,
) {
    THERMAL_4X6("4 x 6 labels", "4x6", 1, 288, 432),
    LETTER("Letter sheets", "letter", 12, 612, 792),
}
