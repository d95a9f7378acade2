/*
 * Turns one to four photos into suggested item names. Each photo goes through ML Kit image
 * labeling and, in detailed mode, text recognition. In detailed mode the photos then go to
 * SharedApi.recognize for extra matches. All candidates collect in one list, each with a source
 * note. Notes gather server notes or a failure message, then one fixed tip. The result is
 * deduplicated and timed.
 */
package dev.tucked.app

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PhotoRecognition(private val context: Context, private val api: SharedApi) {
    /**
     * Lowercase scene labels, not item names; labels matching them are dropped.
     */
    private val generic = setOf(
        "room", "home", "floor", "wall", "ceiling", "indoor", "interior design",
        "person", "human", "hand", "skin", "furniture", "table", "shelf"
    )

    /**
     * Runs on the IO dispatcher because Tasks.await blocks the thread. wholeTote picks the mode
     * sent to the server and the closing tip.
     */
    suspend fun suggest(photos: List<File>, detailed: Boolean, wholeTote: Boolean): PhotoSuggestions =
        withContext(Dispatchers.IO) {
            require(photos.isNotEmpty()) { "Add a photo first." }
            require(photos.size <= 4) { "Choose up to four photos for one recognition pass." }
            val started = System.nanoTime()
            val candidates = mutableListOf<PhotoCandidate>()
            val notes = mutableListOf<String>()
            // Only labels with confidence of at least 0.72 are returned. Both clients are created
            // for each call and closed in finally.
            val labeler = ImageLabeling.getClient(
                ImageLabelerOptions.Builder().setConfidenceThreshold(0.72f).build()
            )
            val textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
            try {
                photos.forEachIndexed { index, file ->
                    val image = InputImage.fromFilePath(context, Uri.fromFile(file))
                    // Waits up to 15 seconds for each photo. A timeout or failure makes suggest
                    // throw, after finally has closed both clients.
                    val labels = Tasks.await(labeler.process(image), 15, TimeUnit.SECONDS)
                    labels
                        .filterNot { it.text.lowercase(Locale.ROOT) in generic }
                        .take(8)
                        .forEach { candidates += PhotoCandidate(it.text, "Photo ${index + 1} · broad category") }
                    if (detailed) {
                        val text = Tasks.await(textRecognizer.process(image), 15, TimeUnit.SECONDS)
                            .textBlocks.flatMap { it.lines }
                            .map { it.text.trim() }
                            .filter { it.length in 3..100 && it.any(Char::isLetter) }
                        text.take(30).forEach {
                            candidates += PhotoCandidate(it, "Photo ${index + 1} · text on label or packaging")
                        }
                    }
                }
            } finally {
                labeler.close()
                textRecognizer.close()
            }
            if (detailed) {
                // A failing server call does not throw. Its message, or a fallback, becomes a
                // note, and the local candidates are still returned.
                runCatching { api.recognize(photos, if (wholeTote) "tote" else "items") }
                    .onSuccess { json ->
                        json.optJSONArray("candidates")?.let { array ->
                            for (index in 0 until array.length()) {
                                val value = array.getJSONObject(index)
                                candidates += PhotoCandidate(
                                    value.getString("text"),
                                    value.optString("source", "Possible visual match · check identity")
                                )
                            }
                        }
                        json.optJSONArray("notes")?.strings()?.let(notes::addAll)
                    }
                    .onFailure { failure ->
                        notes += failure.message ?: "Name matching is unavailable. Text and categories are still shown."
                    }
            }
            notes += if (wholeTote) {
                "Covered items may be missed. A close-up helps with exact names."
            } else {
                "Check names and packaging text before adding them."
            }
            // Deduplication ignores case and keeps the first entry, so earlier photo labels win
            // over later text and server matches. Then at most 60 candidates are kept.
            PhotoSuggestions(
                candidates = candidates
                    .distinctBy { it.text.lowercase(Locale.ROOT) }
                    .take(60),
                notes = notes.distinct(),
                elapsedMs = (System.nanoTime() - started) / 1_000_000
            )
        }
}
