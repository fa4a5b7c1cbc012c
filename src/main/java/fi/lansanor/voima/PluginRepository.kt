/*
 * Keeps plugins as subdirectories of a "voima-plugins" folder in app-private storage, each read
 * through its plugin.json manifest. Each plugin's on/off flag lives in a separate
 * SharedPreferences file. Listing, the bridge payload and the state JSON all rescan the disk on
 * every call, so they reflect installs and deletions at once. A plugin with no stored flag counts
 * as enabled.
 */
package fi.lansanor.voima

import android.content.Context
import android.net.Uri
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class PluginRepository(private val context: Context) {
    private val preferences = context.getSharedPreferences("voima_plugins", Context.MODE_PRIVATE)
    private val installer = PluginInstaller(context)

    /**
     * Every method that touches plugin files calls this. mkdirs ensures the folder exists before
     * listing or installing.
     */
    fun getPluginsDirectory(): File = File(context.filesDir, "voima-plugins").apply { mkdirs() }

    fun listPlugins(): List<PluginDescriptor> {
        // listFiles returns null when the folder can't be read, and orEmpty turns that into an
        // empty list. Directories without a parsable manifest are dropped. Sorting is
        // case-insensitive by display name. The enabled flag is looked up by directory name.
        return getPluginsDirectory()
            .listFiles()
            .orEmpty()
            .filter { it.isDirectory }
            .mapNotNull { dir ->
                readManifest(dir)?.copy(enabled = preferences.getBoolean(enabledKey(dir.name), true))
            }
            .sortedBy { it.name.lowercase() }
    }

    fun listEnabledPlugins(): List<PluginDescriptor> = listPlugins().filter { it.enabled }

    fun buildPluginBridgePayload(baseUrl: String): JSONArray {
        return JSONArray().apply {
            listEnabledPlugins().forEach { plugin ->
                put(plugin.toBridgeJson(baseUrl = baseUrl))
            }
        }
    }

    fun installFromUri(uri: Uri): PluginDescriptor {
        // Listing looks up the flag by directory name, so the flag written here under
        // descriptor.id is found only when the plugin's directory is named after its id. The
        // returned copy matches the flag just stored.
        return installer.install(uri, getPluginsDirectory()).also { descriptor ->
            setEnabled(descriptor.id, true)
        }.copy(enabled = true)
    }

    fun setEnabled(pluginId: String, enabled: Boolean) {
        preferences.edit().putBoolean(enabledKey(pluginId), enabled).apply()
    }

    fun deletePlugin(pluginId: String) {
        // canonicalFile resolves ".." segments and links. A pluginId that resolves outside the
        // folder, or to the folder itself, therefore fails the prefix check below.
        val directory = File(getPluginsDirectory(), pluginId).canonicalFile
        // Only delete paths strictly inside the plugins directory
        if (directory.path.startsWith(getPluginsDirectory().canonicalFile.path + File.separator)) {
            directory.deleteRecursively()
        }
        // The preference entry is removed even when no directory was deleted.
        preferences.edit().remove(enabledKey(pluginId)).apply()
    }

    /**
     * Unlike buildPluginBridgePayload, this includes disabled plugins along with their enabled
     * flag.
     */
    fun buildPluginStateJson(): String {
        return JSONArray().apply {
            listPlugins().forEach { plugin ->
                put(
                    JSONObject()
                        .put("id", plugin.id)
                        .put("name", plugin.name)
                        .put("version", plugin.version)
                        .put("description", plugin.description)
                        .put("enabled", plugin.enabled),
                )
            }
        }.toString()
    }

    private fun readManifest(pluginDir: File): PluginDescriptor? {
        val manifestFile = File(pluginDir, "plugin.json")
        if (!manifestFile.isFile) {
            return null
        }
        // Malformed JSON, or an exception from fromJson, yields null, so one bad plugin is skipped
        // rather than failing the whole listing.
        return runCatching {
            val json = JSONObject(manifestFile.readText(Charsets.UTF_8))
            PluginDescriptor.fromJson(json, enabled = preferences.getBoolean(enabledKey(pluginDir.name), true))
        }.getOrNull()
    }

    private fun enabledKey(pluginId: String): String = "enabled_$pluginId"
}
