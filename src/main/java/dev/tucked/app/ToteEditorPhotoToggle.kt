package dev.tucked.app

import androidx.compose.runtime.MutableState

// Selecting keeps only the four most recently chosen photos.
        internal fun toteEditorPhotoToggle(
            photo: String,
            selectedPhotos: MutableState<ArrayList<String>>
        ): (Boolean) -> Unit = { selected ->
            selectedPhotos.value = ArrayList(
                if (selected) (selectedPhotos.value + photo).takeLast(4) else selectedPhotos.value - photo,
            )
        }
