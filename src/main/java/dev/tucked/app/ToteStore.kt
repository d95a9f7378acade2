/*
 * Persists the tote list as one JSON document through AtomicFile and turns picked images into
 * downscaled JPEG files under photosDir. save wraps each tote from json under schema 4, and load
 * accepts schemas 1 to 4 and rebuilds each tote with tote, which fills defaults for absent fields.
 * importPhoto copies the source into a cache temp file, decodes and shrinks it, and returns only
 * the new file's name.
 */
package dev.tucked.app

import android.app.Application
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

class ToteStore(private val app: Application) {
    private val file = AtomicFile(File(app.filesDir, "totes-v1.json"))
    val photosDir = File(app.filesDir, "photos").apply { mkdirs() }

    fun load(): List<Tote> {
        // The .bak name is checked too, because AtomicFile's openRead recovers from that backup
        // after an interrupted write.
        if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) return emptyList()
        val root = JSONObject(file.openRead().bufferedReader().use { it.readText() })
        val schema = root.getInt("schema")
        // A schema outside 1..4, such as 5, throws IllegalArgumentException instead of misreading
        // unknown fields.
        require(schema in 1..4) { "Update ToteRecall to open this inventory." }
        val list = root.getJSONArray("totes")
        return (0 until list.length()).map { tote(list.getJSONObject(it)) }
    }

    fun save(totes: List<Tote>) {
        val body = JSONArray(totes.map { json(it) })
        val out = file.startWrite()
        try {
            out.write(JSONObject().put("schema", 4).put("totes", body).toString().toByteArray())
            file.finishWrite(out)
        } catch (e: Exception) {
            // failWrite drops the partial new file so the previous content stays readable, and the
            // error still reaches the caller.
            file.failWrite(out)
            throw e
        }
    }

    fun importPhoto(uri: Uri): String {
        // The copy goes to a temp file so its size can be capped while streaming and the decoder
        // gets a File source.
        val source = File.createTempFile("import-", ".image", app.cacheDir)
        val photo = File(photosDir, "${UUID.randomUUID()}.jpg")
        try {
            app.contentResolver.openInputStream(uri)?.use { input ->
                source.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var total = 0L
                    while (true) {
                        // A read of -1 marks end of stream and ends the loop.
                        val read = input.read(buffer).takeIf { it != -1 } ?: break
                        total += read
                        // 30 MB limit on the copied source
                        require(total <= 31_457_280L) { "Choose a photo smaller than 30 MB." }
                        // The limit is checked before writing, so the buffer that pushes the total
                        // past 31,457,280 bytes is never written.
                        output.write(buffer, 0, read)
                    }
                }
            } ?: throw IOException("Photo couldn't be opened.")
            // The longest side is capped at 1,600 px and images are never enlarged: 4000x3000
            // gives scale 0.4 and a 1600x1200 target, while 800x600 keeps scale 1; coerceAtLeast
            // keeps very thin images at least 1 px.
            val bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(source)) { decoder, info, _ ->
                val scale = min(1f, 1_600f / maxOf(info.size.width, info.size.height))
                decoder.setTargetSize(
                    (info.size.width * scale).toInt().coerceAtLeast(1),
                    (info.size.height * scale).toInt().coerceAtLeast(1)
                )
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
            try {
                photo.outputStream().use {
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 88, it)) throw IllegalStateException("Photo couldn't be saved.")
                }
            } finally {
                // recycle runs whether or not compression succeeds, freeing the pixels either way.
                bitmap.recycle()
            }
            return photo.name
        } catch (e: Exception) {
            // Removes any partial or finished JPEG so a failed import leaves no file, while the
            // finally below deletes the temp source in all cases.
            photo.delete()
            throw e
        } finally {
            source.delete()
        }
    }
}

fun JSONArray.strings(): List<String> = (0 until length()).map(this::getString)

/** Reads a stored or shared tote; fields that older schemas lack get the defaults. */
fun tote(json: JSONObject) = Tote(
    id = json.getString("id"),
    number = json.optInt("number", 1),
    name = json.optString("name"),
    location = json.optString("location"),
    items = json.optJSONArray("items")?.strings().orEmpty(),
    notes = json.optString("notes"),
    photos = json.optJSONArray("photos")?.strings().orEmpty(),
    updatedAt = json.optLong("updatedAt"),
    labelValue = if (json.isNull("labelValue")) null else json.getString("labelValue"),
    tags = json.optJSONArray("tags")?.strings().orEmpty(),
    aliases = json.optJSONArray("aliases")?.strings().orEmpty(),
    revision = json.optInt("revision"),
    locationId = if (json.isNull("locationId")) null else json.getString("locationId"),
)

/**
 * JSONObject.put with a null value removes the key, so a null labelValue or locationId is written
 * as absent, and tote reads it back as null through isNull.
 */
fun json(tote: Tote): JSONObject = JSONObject()
    .put("id", tote.id).put("number", tote.number).put("name", tote.name).put("location", tote.location)
    .put("items", JSONArray(tote.items)).put("notes", tote.notes).put("photos", JSONArray(tote.photos))
    .put("updatedAt", tote.updatedAt).put("labelValue", tote.labelValue).put("tags", JSONArray(tote.tags))
    .put("aliases", JSONArray(tote.aliases)).put("revision", tote.revision).put("locationId", tote.locationId)
