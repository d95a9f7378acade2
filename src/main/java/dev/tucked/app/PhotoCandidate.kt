/*
 * Pairs one suggested item name with where it came from.
 */
package dev.tucked.app

data class PhotoCandidate(val text: String, val source: String)
