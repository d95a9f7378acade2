/*
 * Runs one suggestion request for the tote's photos. It raises the analyzing flag while the
 * request runs, then either stores the result or reports the error through the view model.
 */
package dev.tucked.app

import androidx.compose.runtime.MutableState

suspend fun analyzePhotos(
    analyzing: MutableState<Boolean>,
    photos: MutableState<ArrayList<String>>,
    selectedPhotos: MutableState<ArrayList<String>>,
    vm: ToteViewModel,
    detailed: MutableState<Boolean>,
    wholeTote: MutableState<Boolean>,
    suggestions: MutableState<PhotoSuggestions?>
) {
    analyzing.value = true
    // Falls back to the first four photos when none are selected.
    val selected = photos.value.filter { it in selectedPhotos.value }.ifEmpty { photos.value.take(4) }
    runCatching { vm.suggestContents(selected, detailed.value, wholeTote.value) }
        .onSuccess { suggestions.value = it }
        .onFailure { vm.report(it.message ?: "Couldn't analyze these photos.") }
    // This line is reached after either outcome because runCatching holds the exception, so the
    // flag is cleared after a failure too.
    analyzing.value = false
}
