package dev.tucked.app

import org.json.JSONObject

/**
 * Missing id or name throws; absent reference or notes become empty strings and revision 0.
 */
fun JSONObject.location() = StorageLocation(getString("id"), getString("name"), optString("reference"), optString("notes"), optInt("revision"))
