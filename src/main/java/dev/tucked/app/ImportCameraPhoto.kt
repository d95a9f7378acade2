package dev.tucked.app

import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import java.io.File
import kotlinx.coroutines.CancellationException

internal suspend fun importCameraPhoto(
    file: File,
    importingState: MutableState<Boolean>,
    vm: ToteViewModel,
    photosState: MutableState<ArrayList<String>>,
    cameraPathState: MutableState<String?>,
) {
    var importing by importingState
    var photos by photosState
    var cameraPath by cameraPathState
    importing = true
    // A new ArrayList is assigned so the state change is observed. Failure only reports a message
    // and adds nothing; leaving the screen cancels the import and reports nothing.
    runCatching { vm.importPhotos(listOf(Uri.fromFile(file))) }
        .onSuccess { imported -> photos = ArrayList(photos + imported) }
        .onFailure { if (it !is CancellationException) vm.report("Couldn't save the photo. Please try again.") }
    // This runs after success or failure alike, so the camera file is always removed and the
    // import flag cleared.
    file.delete()
    cameraPath = null
    importing = false
}
