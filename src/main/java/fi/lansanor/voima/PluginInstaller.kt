/*
 * Installs a plugin from a ZIP given by content URI. The stream is copied to a temp file,
 * extracted into a timestamped cache folder and searched for the folder holding plugin.json. That
 * folder is then copied into pluginsRoot under the plugin id, and the finally block removes the
 * temp file and extraction folder whether the install succeeds or throws.
 */
package fi.lansanor.voima

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipInputStream
import org.json.JSONObject

class PluginInstaller(private val context: Context) {
    fun install(uri: Uri, pluginsRoot: File): PluginDescriptor {
        pluginsRoot.mkdirs()
        val tempZip = File.createTempFile("voima-plugin-", ".zip", context.cacheDir)
        val extractRoot = File(context.cacheDir, "plugin-install-${System.currentTimeMillis()}")
        extractRoot.mkdirs()

        try {
            // A null stream from the resolver becomes an IllegalStateException, and the cleanup in
            // finally still runs.
            context.contentResolver.openInputStream(uri)?.use { input ->
                tempZip.outputStream().use { output -> input.copyTo(output) }
            } ?: error("Plugin ZIP could not be opened.")

            unzipSafely(tempZip, extractRoot)
            val root = findPluginRoot(extractRoot)
            val manifestFile = File(root, "plugin.json")
            require(manifestFile.isFile) { "plugin.json is missing from plugin package." }

            val descriptor = PluginDescriptor.fromJson(JSONObject(manifestFile.readText(Charsets.UTF_8)))
            // The id is used as a directory name, so only letters, digits, dot, underscore and
            // hyphen are accepted.
            require(descriptor.id.matches(Regex("[A-Za-z0-9._-]+"))) { "Plugin id contains unsupported characters." }

            val target = File(pluginsRoot, descriptor.id)
            val canonicalRoot = pluginsRoot.canonicalFile
            val canonicalTarget = target.canonicalFile
            require(canonicalTarget.path.startsWith(canonicalRoot.path)) { "Plugin target path is invalid." }

            // Any earlier install with the same id is deleted first, so files left out of the new
            // package do not remain.
            if (canonicalTarget.exists()) canonicalTarget.deleteRecursively()
            canonicalTarget.mkdirs()
            root.copyRecursively(canonicalTarget, overwrite = true)

            return descriptor
        } finally {
            tempZip.delete()
            extractRoot.deleteRecursively()
        }
    }

    private fun unzipSafely(zipFile: File, destination: File) {
        ZipInputStream(zipFile.inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entry ->
                val outFile = File(destination, entry.name).canonicalFile
                val destinationPath = destination.canonicalFile.path
                // An entry must resolve to the destination itself or to a path under it. The
                // trailing separator stops a sibling folder such as dest-x from passing as dest,
                // and any entry outside throws and aborts the whole install.
                require(
                    outFile.path == destinationPath ||
                        outFile.path.startsWith(destinationPath + File.separator)
                ) {
                    "Plugin package contains invalid file paths."
                }
                if (entry.isDirectory) {
                    outFile.mkdirs()
                } else {
                    outFile.parentFile?.mkdirs()
                    FileOutputStream(outFile).use { output -> zip.copyTo(output) }
                }
                zip.closeEntry()
            }
        }
    }

    // The manifest may sit in a nested folder of the archive, not only at its top level.
    private fun findPluginRoot(extractRoot: File): File {
        // The top level is checked first. Otherwise the first plugin.json found within three
        // levels becomes the root through its parent folder.
        if (File(extractRoot, "plugin.json").isFile) return extractRoot
        return extractRoot.walkTopDown()
            .maxDepth(3)
            .firstOrNull { it.isFile && it.name == "plugin.json" }
            ?.parentFile
            ?: error("plugin.json not found in plugin package.")
    }
}
