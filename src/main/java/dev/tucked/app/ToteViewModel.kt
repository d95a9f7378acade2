/*
 * Keeps the tote inventory and storage locations for the screens, from a local store and a shared
 * service reached through `api`. Reads and writes go through `store` and `api` on the IO
 * dispatcher. Results come out through three StateFlows: `state`, `error` and `locations`.
 * `reload`, `logout`, the location edits and every tote change take one mutex, so they never
 * overlap with each other. `synchronize` turns local photo names into content-derived names,
 * pushes unshared totes, pulls the shared list and missing photos, and then replaces the local
 * copy. Every failure becomes a message in `error` rather than an exception.
 */
package dev.tucked.app

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AtomicFile
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray

class ToteViewModel(app: Application) : AndroidViewModel(app) {
    internal val store = ToteStore(app)
    internal val api = SharedApi(app)
    private val vision = PhotoRecognition(app, api)
    /**
     * Guards `reload`, `logout`, `saveLocation`, `deleteLocation` and `change`; `login` and
     * `changePassword` run outside it, so their `busy` writes can interleave with a locked task.
     */
    private val lock = Mutex()
    internal val mutableState = MutableStateFlow(StorageState(email = api.email))
    private val mutableError = MutableStateFlow<String?>(null)
    /**
     * Cached locations survive restarts; writes go through `startWrite`/`finishWrite`, so a failed
     * write leaves the previous file.
     */
    private val locationFile = AtomicFile(File(app.filesDir, "locations.json"))
    /**
     * A missing file or malformed JSON starts the list empty instead of failing construction; this
     * read runs on the thread that creates the view model.
     */
    private val mutableLocations = MutableStateFlow(
        runCatching {
            val values = JSONArray(locationFile.openRead().bufferedReader().use { it.readText() })
            List(values.length()) { index -> values.getJSONObject(index).location() }
        }.getOrDefault(emptyList())
    )

    val state: StateFlow<StorageState> = mutableState.asStateFlow()
    val error: StateFlow<String?> = mutableError.asStateFlow()
    val locations: StateFlow<List<StorageLocation>> = mutableLocations.asStateFlow()

    init {
        // Starts loading immediately, so `state.loading` is true until the first reload finishes.
        reload()
    }

    fun reload(): Job = viewModelScope.launch {
        lock.withLock {
            mutableState.value = mutableState.value.copy(loading = true, email = api.email)
            // A failed local read sets `failed`, which makes `change` refuse every save or delete
            // until a later reload succeeds.
            val cached = runCatching { withContext(Dispatchers.IO) { store.load() } }
            if (cached.isFailure) {
                mutableState.value = mutableState.value.copy(loading = false, failed = true)
                report("Your saved inventory couldn't be opened. Your files haven't been changed.")
                return@withLock
            }
            if (!api.signedIn) {
                // Built without an email argument, so the email takes `StorageState`'s default
                // instead of `api.email`.
                mutableState.value = StorageState(loading = false, totes = cached.getOrThrow())
                return@withLock
            }
            // Any sync failure, including the conflict error raised in `synchronize`, falls back
            // to the cached totes marked `offline`.
            val remote = runCatching { withContext(Dispatchers.IO) { synchronize() } }
            if (remote.isSuccess) {
                mutableState.value = StorageState(loading = false, totes = remote.getOrThrow(), email = api.email)
            } else {
                mutableState.value = StorageState(
                    loading = false,
                    totes = cached.getOrThrow(),
                    email = api.email,
                    offline = true
                )
                report(remote.exceptionOrNull()?.message ?: "Showing saved inventory. Refresh when connected.")
            }
        }
    }

    fun login(
        email: String,
        password: String,
        onDone: () -> Unit = {},
        remember: Boolean = true
    ) = viewModelScope.launch {
        mutableState.value = mutableState.value.copy(busy = true)
        val result = runCatching {
            withContext(Dispatchers.IO) {
                api.login(email, password)
                // Runs only after `api.login` returns without throwing, so a failed sign-in stores
                // nothing.
                api.remember(email, password, remember)
            }
        }
        if (result.isSuccess) {
            mutableState.value = mutableState.value.copy(email = api.email)
            onDone()
            // Launches a separate job that isn't awaited, so `busy` is cleared below while the
            // reload may still be running.
            reload()
        }
        result.exceptionOrNull()?.let { failure -> report(failure.message ?: "Couldn't sign in.") }
        mutableState.value = mutableState.value.copy(busy = false)
    }

    fun rememberedLogin(): Pair<String, String>? = api.rememberedLogin()

    fun forgetLogin() {
        api.forgetLogin()
        report("Saved password removed from this phone.")
    }

    fun logout(onDone: () -> Unit) = viewModelScope.launch {
        lock.withLock {
            mutableState.value = mutableState.value.copy(busy = true)
            val result = runCatching { withContext(Dispatchers.IO) { api.logout() } }
            if (result.isSuccess) {
                // Resets to a fresh state, dropping the totes and email from the screen.
                mutableState.value = StorageState(loading = false)
                onDone()
            }
            result.exceptionOrNull()?.let { failure -> report(failure.message ?: "Couldn't sign out.") }
            mutableState.value = mutableState.value.copy(busy = false)
        }
    }

    fun changePassword(current: String, next: String, onDone: () -> Unit) = viewModelScope.launch {
        mutableState.value = mutableState.value.copy(busy = true)
        val result = runCatching {
            withContext(Dispatchers.IO) {
                api.changePassword(current, next)
                // The remembered password is no longer current after a change, so it is forgotten.
                api.forgetLogin()
            }
        }
        if (result.isSuccess) {
            report("Password changed.")
            onDone()
        }
        result.exceptionOrNull()?.let { failure -> report(failure.message ?: "Couldn't change password.") }
        mutableState.value = mutableState.value.copy(busy = false)
    }

    fun save(tote: Tote, onSaved: () -> Unit) = change(onSaved) { totes ->
        val saved = tote.cleaned().copy(
            aliases = (tote.aliases + listOfNotNull(tote.labelValue)).distinct()
        )
        // The shared copy is the stored tote with the same id and a positive revision; if none
        // exists, every photo is uploaded. For example photos [a, b] against an existing [a]
        // upload only b.
        saved.photos.forEach { name ->
            val existing = totes.firstOrNull { it.id == tote.id && it.revision > 0 }?.photos.orEmpty()
            // Only photos the shared copy doesn't have yet are uploaded.
            if (name !in existing) api.upload(photo(name))
        }
        // The service's returned tote replaces any entry with its id, and the list is ordered
        // newest first.
        val result = api.save(saved)
        (totes.filterNot { it.id == result.id } + result).sortedByDescending(Tote::updatedAt)
    }

    fun saveLocation(location: StorageLocation, onDone: (StorageLocation) -> Unit) = viewModelScope.launch {
        lock.withLock {
            mutableState.value = mutableState.value.copy(busy = true)
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    val saved = api.saveLocation(location)
                    // A full sync follows so totes and cached locations reflect the saved
                    // location; if it throws, `onDone` isn't called even though the location was
                    // already saved.
                    saved to synchronize()
                }
            }.onSuccess { (saved, totes) ->
                mutableState.value = mutableState.value.copy(totes = totes)
                onDone(saved)
            }
            result.exceptionOrNull()?.let { report(it.message ?: "Couldn't save this location.") }
            mutableState.value = mutableState.value.copy(busy = false)
        }
    }

    fun deleteLocation(location: StorageLocation, onDone: () -> Unit) = viewModelScope.launch {
        lock.withLock {
            mutableState.value = mutableState.value.copy(busy = true)
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    api.deleteLocation(location)
                    // Refreshes the cached list from the service after the delete; the totes in
                    // `state` aren't reloaded.
                    cacheLocations(api.locations())
                }
            }.onSuccess { onDone() }
            result.exceptionOrNull()?.let { report(it.message ?: "Couldn't delete this location.") }
            mutableState.value = mutableState.value.copy(busy = false)
        }
    }

    fun delete(tote: Tote, onDeleted: () -> Unit) = change(onDeleted) { totes ->
        api.delete(tote)
        totes.filterNot { it.id == tote.id }
    }

    private fun change(onDone: () -> Unit, transform: (List<Tote>) -> List<Tote>) = viewModelScope.launch {
        lock.withLock {
            val currentState = mutableState.value
            // Returns silently, without `onDone` or a message, while loading, after a failed local
            // read, or when signed out.
            if (currentState.failed || currentState.loading || !api.signedIn) return@withLock
            mutableState.value = mutableState.value.copy(busy = true)
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    // The transform runs on a fresh load from disk, not on `state`, and its result
                    // is written back before `state` changes.
                    transform(store.load()).also { changed -> store.save(changed) }
                }
            }
            result.onSuccess {
                // A successful change clears `offline`, since the service just accepted a write.
                mutableState.value = mutableState.value.copy(totes = it, offline = false)
                onDone()
            }
            result.exceptionOrNull()?.let { failure ->
                report(failure.message ?: "Couldn't save. Your draft is still here.")
            }
            mutableState.value = mutableState.value.copy(busy = false)
        }
    }

    suspend fun importPhotos(uris: List<Uri>): List<String> = withContext(Dispatchers.IO) {
        ToteViewModelImportPhotos(this@ToteViewModel, uris)()
    }

    fun photo(name: String): File {
        // Accepts only a bare file name inside `photosDir`; any separator, ".", ".." or empty name
        // throws IllegalArgumentException.
        require(name.matches(Regex("[0-9a-zA-Z._-]+")) && name !in setOf(".", ".."))
        return File(store.photosDir, name)
    }

    fun discardPhotos(names: List<String>) = viewModelScope.launch(Dispatchers.IO) {
        // Photos referenced by any tote currently in `state` are kept; for example discarding [x,
        // y] when a tote holds y deletes only x.
        val savedPhotos = mutableState.value.totes.flatMap(Tote::photos).toSet()
        names.filterNot(savedPhotos::contains)
            .forEach { name -> photo(name).delete() }
    }

    /**
     * Blocking network and disk work; callers run it on the IO dispatcher.
     */
    internal fun synchronize(): List<Tote> {
        val regularized = store.load().map { tote ->
            if (tote.revision != 0) return@map tote
            tote.copy(photos = tote.photos.map { name ->
                // Unsynced photos still under a local name get a name derived
                // from their content before they are shared.
                if (name.matches(Regex("[0-9a-f-]{36}\\.jpg"))) {
                    return@map name
                }
                val source = photo(name)
                // `nameUUIDFromBytes` derives the name from the photo bytes, so two photos with
                // identical content get the same name and share one file.
                val hashed = UUID
                    .nameUUIDFromBytes(source.readBytes())
                    .toString() + ".jpg"
                // The renamed file comes from a fresh import of the source, and the old local file
                // stays in place; a failed rename throws IllegalStateException and aborts the
                // sync.
                if (!photo(hashed).isFile) {
                    val imported = store.importPhoto(Uri.fromFile(source))
                    check(photo(imported).renameTo(photo(hashed)))
                }
                hashed
            })
        }
        // Saved before any network call, so the new photo names persist even if the steps after
        // this fail.
        store.save(regularized)
        cacheLocations(api.locations())
        val shared = api.list().toMutableList()
        val unshared = regularized.filter { it.revision == 0 }
        unshared.forEach { local ->
            val sharedCopy = shared.firstOrNull { it.id == local.id }
            // A shared tote with the same id that differs in any listed field, or lacks any local
            // label key, stops the whole sync with this error instead of overwriting either side.
            if (sharedCopy != null && (
                    sharedCopy.name != local.name || sharedCopy.location != local.location ||
                        sharedCopy.notes != local.notes || sharedCopy.items != local.items ||
                        sharedCopy.tags != local.tags || sharedCopy.photos != local.photos ||
                        !local.labelKeys().all(sharedCopy.labelKeys()::contains)
                    )
            ) {
                error("A saved tote differs from the shared version. Your saved copy has been kept.")
            }
            // Totes the service doesn't know yet are uploaded with their photos and added to the
            // shared list.
            if (sharedCopy == null) {
                local.photos.forEach { name -> api.upload(photo(name)) }
                shared += api.save(local.cleaned())
            }
        }
        var photosUnavailable = false
        shared.flatMap(Tote::photos).distinct().forEach { name ->
            if (!photo(name).isFile) {
                // A failed photo download doesn't fail the refresh.
                runCatching { api.download(name, photo(name)) }
                    .onFailure { photosUnavailable = true }
            }
        }
        // The shared list replaces the local store entirely, including the unshared totes just
        // pushed.
        store.save(shared)
        if (photosUnavailable) {
            report("Inventory refreshed. Some photos could not download; tap Refresh to retry.")
        }
        return shared.sortedByDescending(Tote::updatedAt)
    }

    /**
     * Writes to a temporary file and swaps it in only after `finishWrite`; on failure `failWrite`
     * discards it, the exception is rethrown, and `locations` keeps its old value.
     */
    internal fun cacheLocations(values: List<StorageLocation>) {
        val output = locationFile.startWrite()
        try {
            output.write(JSONArray(values.map(StorageLocation::json)).toString().toByteArray())
            locationFile.finishWrite(output)
        } catch (failure: Exception) {
            locationFile.failWrite(output)
            throw failure
        }
        mutableLocations.value = values
    }

    fun report(message: String) {
        // Only the latest message is kept, so a newer report replaces an unread one.
        mutableError.value = message
    }

    fun clearError() {
        mutableError.value = null
    }

    suspend fun suggestContents(
        names: List<String>,
        detailed: Boolean,
        wholeTote: Boolean
    ): PhotoSuggestions = vision.suggest(names.map(::photo), detailed, wholeTote)

    /** Opens the tote's label PDF in a PDF viewer, through the app's FileProvider. */
    suspend fun openLabelPdf(context: Context, tote: Tote) {
        // The authority is the package name plus ".files"; it has to match the FileProvider
        // declared for the app, or `getUriForFile` throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", createToteLabel(context, tote))
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/pdf")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            context.startActivity(intent)
        } catch (missing: ActivityNotFoundException) {
            report("No app can open PDFs. Share or save the label instead.")
        }
    }
}
