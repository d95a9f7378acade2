package dev.tucked.app

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Blocking calls to the shared inventory server; run them on IO. The session and the remembered
 * login live in the "shared-api" preferences and are read on each use, so every instance sees a
 * sign-in made by another. A refusal from the server becomes an ApiException with its message.
 */
class SharedApi(private val context: Context) {
    private val prefs = context.getSharedPreferences("shared-api", Context.MODE_PRIVATE)

    val email: String? get() = prefs.getString("email", null)
    val signedIn: Boolean get() = prefs.getString("token", null) != null

    fun login(email: String, password: String) {
        val answer = call("POST", "session", JSONObject().put("email", email).put("password", password))
        prefs.edit().putString("token", answer.getString("token")).putString("email", answer.getString("email")).commit()
    }

    fun remember(email: String, password: String, remember: Boolean) {
        val editor = prefs.edit()
        if (remember) editor.putString("saved-email", email).putString("saved-password", password)
        else editor.remove("saved-email").remove("saved-password")
        editor.commit()
    }

    fun rememberedLogin(): Pair<String, String>? {
        val email = prefs.getString("saved-email", null) ?: return null
        return email to (prefs.getString("saved-password", null) ?: return null)
    }

    fun forgetLogin() {
        prefs.edit().remove("saved-password").commit()
    }

    fun logout() {
        // The session ends on this phone even when the server can't be told.
        runCatching { call("DELETE", "session") }
        prefs.edit().remove("token").remove("email").commit()
    }

    fun changePassword(current: String, next: String) {
        call("POST", "password", JSONObject().put("current", current).put("next", next))
    }

    fun list(): List<Tote> = call("GET", "totes").getJSONArray("totes").let { array ->
        List(array.length()) { tote(array.getJSONObject(it)) }
    }

    fun save(tote: Tote): Tote = tote(call("PUT", "totes/${Uri.encode(tote.id)}", json(tote)))

    fun delete(tote: Tote) {
        call("DELETE", "totes/${Uri.encode(tote.id)}")
    }

    fun upload(file: File) {
        exchange("PUT", "photos/${Uri.encode(file.name)}", file.readBytes(), "image/jpeg") {}
    }

    fun download(name: String, target: File) {
        // Written aside first, so a broken transfer never leaves a partial photo under its name.
        val part = File(target.path + ".part")
        exchange("GET", "photos/${Uri.encode(name)}") { input -> part.outputStream().use { input.copyTo(it) } }
        check(part.renameTo(target)) { "Photo couldn't be saved." }
    }

    fun locations(): List<StorageLocation> = call("GET", "locations").getJSONArray("locations").let { array ->
        List(array.length()) { array.getJSONObject(it).location() }
    }

    fun saveLocation(location: StorageLocation): StorageLocation =
        call("PUT", "locations/${Uri.encode(location.id)}", location.json()).location()

    fun deleteLocation(location: StorageLocation) {
        call("DELETE", "locations/${Uri.encode(location.id)}")
    }

    fun recognize(photos: List<File>, mode: String): JSONObject = call(
        "POST",
        "recognize",
        JSONObject().put("mode", mode)
            .put("photos", JSONArray(photos.map { Base64.encodeToString(it.readBytes(), Base64.NO_WRAP) }))
    )

    fun uploadPrinterDiagnostics(report: JSONObject) {
        call("POST", "printer-diagnostics", report)
    }

    private fun call(method: String, path: String, body: JSONObject? = null): JSONObject =
        exchange(method, path, body?.toString()?.toByteArray(), "application/json") { input ->
            input.bufferedReader().readText().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        }

    private fun <T> exchange(
        method: String,
        path: String,
        body: ByteArray? = null,
        type: String = "application/json",
        read: (InputStream) -> T
    ): T {
        val base = prefs.getString("url", null) ?: context.getString(R.string.api_url)
        val connection = URL(URL(base), path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 60_000
            prefs.getString("token", null)?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", type)
                connection.outputStream.use { it.write(body) }
            }
            val status = connection.responseCode
            if (status !in 200..299) {
                val text = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                val message = runCatching { JSONObject(text).getString("error") }.getOrNull()
                throw ApiException(status, message ?: "The server answered $status. Try again later.")
            }
            return connection.inputStream.use(read)
        } finally {
            connection.disconnect()
        }
    }
}
