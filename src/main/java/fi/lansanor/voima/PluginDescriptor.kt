/*
 * Holds one plugin's manifest data and converts it both ways: fromJson builds it from a parsed
 * plugin.json, and toBridgeJson writes it out for the bridge with entry file URLs resolved under a
 * base URL.
 */
package fi.lansanor.voima

import org.json.JSONObject

data class PluginDescriptor(
    val id: String,
    val name: String,
    val version: String,
    val description: String = "",
    val entryJs: String? = null,
    val entryCss: String? = null,
    val enabled: Boolean = true,
) {
    /**
     * Each entry path is written both as given and as a URL of the form baseUrl/id/path, with
     * leading slashes trimmed: baseUrl "base", id "demo" and entryJs "/main.js" give
     * "base/demo/main.js". A missing entry is written as JSON null rather than left out.
     */
    fun toBridgeJson(baseUrl: String): JSONObject =
        JSONObject()
            .put("id", id)
            .put("name", name)
            .put("version", version)
            .put("description", description)
            .put("enabled", enabled)
            .put("entryJs", entryJs ?: JSONObject.NULL)
            .put("entryCss", entryCss ?: JSONObject.NULL)
            .put(
                "entryJsUrl",
                entryJs?.let { "$baseUrl/$id/${it.trimStart('/')}" } ?: JSONObject.NULL,
            )
            .put(
                "entryCssUrl",
                entryCss?.let { "$baseUrl/$id/${it.trimStart('/')}" } ?: JSONObject.NULL,
            )

    companion object {
        // Only id is required, since getString throws without it. A blank name falls back to the
        // id and version defaults to 1.0.0. Blank entry paths become null, and enabled comes from
        // the caller, not the manifest.
        fun fromJson(json: JSONObject, enabled: Boolean = true): PluginDescriptor {
            return PluginDescriptor(
                id = json.getString("id"),
                name = json.optString("name").ifBlank { json.getString("id") },
                version = json.optString("version", "1.0.0"),
                description = json.optString("description", ""),
                entryJs = json.optString("entryJs").takeIf { it.isNotBlank() },
                entryCss = json.optString("entryCss").takeIf { it.isNotBlank() },
                enabled = enabled,
            )
        }
    }
}
