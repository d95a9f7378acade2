/*
 * Imports each URI through the store in order and collects the returned names; if any import
 * throws, photos imported so far are deleted.
 */
package dev.tucked.app

import android.net.Uri

class ToteViewModelImportPhotos(private val viewModel: ToteViewModel, private val uris: List<Uri>) {
    suspend operator fun invoke(): List<String> {
        val imported = mutableListOf<String>()
        try {
            uris.forEach { imported += viewModel.store.importPhoto(it) }
            return imported
        } catch (failure: Exception) {
            // Remove photos already copied before the failure
            imported.forEach { viewModel.photo(it).delete() }
            // Rethrows the original failure so callers still see why the import stopped.
            throw failure
        }
    }
}
