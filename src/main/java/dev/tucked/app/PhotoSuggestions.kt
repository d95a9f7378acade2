/*
 * Output of one recognition pass, with the elapsed time in milliseconds.
 */
package dev.tucked.app

data class PhotoSuggestions(
    val candidates: List<PhotoCandidate>,
    val notes: List<String>,
    val elapsedMs: Long
)
