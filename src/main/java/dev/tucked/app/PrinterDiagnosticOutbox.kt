package dev.tucked.app

import android.content.SharedPreferences

import org.json.JSONException
import org.json.JSONObject

class PrinterDiagnosticOutbox(private val prefs: SharedPreferences) {
    /** Queues the report for its owner and drops other entries beyond the newest 31 or older than 30 days. */
    @Synchronized
    @Throws(JSONException::class)
    fun put(owner: String, report: JSONObject) {
        val now = System.currentTimeMillis()
        val record = JSONObject().put("owner", owner).put("queuedAt", now).put("report", report)
        // The key is the report id, so queuing the same id again replaces the earlier record.
        val editor = prefs.edit().putString(report.getString("id"), record.toString())
        // This reads the stored state before the edit is applied. Non-JSON entries are skipped and
        // never pruned.
        prefs.all
            .mapNotNull { (key, value) -> runCatching { key to JSONObject(value as String) }.getOrNull() }
            .filter { (key, _) -> key != report.getString("id") }
            .sortedByDescending { it.second.optLong("queuedAt") }
            .forEachIndexed { index, (key, old) ->
                if (index >= 31 || now - old.optLong("queuedAt") > 30L * 24 * 60 * 60 * 1000) {
                    editor.remove(key)
                }
            }
        editor.apply()
    }

    /** Returns the owner's queued reports, oldest first; unreadable entries are skipped. */
    @Synchronized
    fun pending(owner: String): List<JSONObject> {
        return prefs.all.values.mapNotNull { value ->
            runCatching { JSONObject(value as String) }.getOrNull()?.takeIf { it.optString("owner") == owner }
        }.sortedBy { it.optLong("queuedAt") }.map { it.getJSONObject("report") }
    }

    /** Removes the stored report only if it belongs to the owner and has the same sequence. */
    @Synchronized
    fun acknowledge(owner: String, report: JSONObject) {
        val id = report.getString("id")
        // A missing or unreadable record leaves storage untouched.
        val record = runCatching { JSONObject(prefs.getString(id, null) ?: return) }.getOrNull() ?: return
        // If the same id was queued again during upload, the sequence differs and the newer record
        // stays.
        if (record.optString("owner") == owner && record.getJSONObject("report").getInt("sequence") == report.getInt("sequence")) {
            prefs.edit().remove(id).apply()
        }
    }
}
