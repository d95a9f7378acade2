/*
 * Builds a click handler that removes one photo from the editor's list.
 */
package dev.tucked.app

import androidx.compose.runtime.MutableState

        /**
         * Minus drops only the first matching entry, and a new ArrayList is assigned each time.
         */
        internal fun toteEditorPhotoRemove(
            photo: String,
            photos: MutableState<ArrayList<String>>
        ): () -> Unit = {
            photos.value = ArrayList(photos.value - photo)
        }
