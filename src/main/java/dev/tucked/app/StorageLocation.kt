/*
 * Holds a storage location and round-trips it through JSON: writing trims text fields, and reading
 * defaults the missing optional fields.
 */
package dev.tucked.app

import java.util.UUID

import org.json.JSONObject

data class StorageLocation(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val reference: String = "",
    val notes: String = "",
    val revision: Int = 0,
) {
    val label get() = if (reference.isBlank()) name else "$name · $reference"
    fun json() = JSONObject().put("id", id).put("name", name.trim())
        .put("reference", reference.trim()).put("notes", notes.trim()).put("revision", revision)
}

/**
 * Throws if id or name is absent; the other fields fall back to empty text or zero.
 */
fun JSONObject.location() = StorageLocation(getString("id"), getString("name"), optString("reference"), optString("notes"), optInt("revision"))
