/*
 * Saves and reloads the app's state JSON in a user-chosen document tree whose URI sits in
 * AppPreferences. persistTreeUri stores the URI, and each other call resolves it again through
 * getRootDirectory, so a blank, unparseable or unreadable tree counts as unlinked. Saves write a
 * fixed-name current file plus a timestamped copy. Reads return only the fixed-name file, wrapped
 * with metadata in a JSON string.
 */
package fi.lansanor.voima

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class NativeVaultManager(
  private val context: Context,
  private val preferences: AppPreferences
) {
  fun hasLinkedDirectory(): Boolean = getRootDirectory() != null

  fun buildStatusJson(): String {
    val directory = getRootDirectory()
    return JSONObject()
      .put("supported", true)
      .put("linked", directory != null)
      .put("directoryName", directory?.name ?: "")
      .toString()
  }

  fun persistTreeUri(uri: Uri) {
    preferences.vaultTreeUri = uri.toString()
  }

  fun writeStateSnapshot(stateJson: String): String {
    val root = getRootDirectory() ?: throw IllegalStateException("Paikallista kansiota ei ole valittu.")
    // The fixed name is what readLatestStateSnapshot loads, and the copy below is named to the
    // second, so two saves in one second share a backup file.
    writeText(root, "voima-state.json", stateJson)

    val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
    val backupFileName = "voima-state-$timestamp.json"
    writeText(root, backupFileName, stateJson)

    // mediaCount is always 0 in both results.
    return JSONObject()
      .put("fileName", backupFileName)
      .put("mediaCount", 0)
      .toString()
  }

  fun readLatestStateSnapshot(): String {
    val root = getRootDirectory() ?: throw IllegalStateException("Paikallista kansiota ei ole valittu.")
    val snapshot = root.findFile("voima-state.json")
      ?: throw IllegalStateException("Valitusta kansiosta ei löytynyt voima-state.json -tiedostoa.")
    val stateJson = context.contentResolver.openInputStream(snapshot.uri)?.use { input ->
      input.reader(Charsets.UTF_8).readText()
    } ?: throw IllegalStateException("Valitun kansion dataa ei voitu lukea.")

    // The name is best-effort: malformed JSON or a missing athlete object yields "".
    val athleteName = runCatching {
      JSONObject(stateJson).optJSONObject("athlete")?.optString("name").orEmpty()
    }.getOrDefault("")

    return JSONObject()
      .put("fileName", snapshot.name ?: "voima-state.json")
      .put("mediaCount", 0)
      .put("athleteName", athleteName)
      .put("stateJson", stateJson)
      .toString()
  }

  private fun getRootDirectory(): DocumentFile? {
    val treeUri = preferences.vaultTreeUri.trim()
    if (treeUri.isBlank()) return null

    // A parse or lookup exception becomes null, so a bad stored URI reads as unlinked.
    val root = runCatching {
      DocumentFile.fromTreeUri(context, Uri.parse(treeUri))
    }.getOrNull() ?: return null

    return if (root.exists() && root.canRead()) root else null
  }

  private fun writeText(root: DocumentFile, fileName: String, content: String) {
    // Reuses an existing file of that name or creates one, and require throws
    // IllegalArgumentException if creation fails.
    val file = root.findFile(fileName) ?: root.createFile("application/json", fileName)
    require(file != null) { "Tiedoston $fileName luonti epäonnistui." }

    // Mode "wt" truncates, so shorter content leaves none of the old bytes behind.
    val output = context.contentResolver.openOutputStream(file.uri, "wt")
      ?: throw IllegalStateException("Tiedoston $fileName kirjoitus epäonnistui.")
    output.use {
      it.write(content.toByteArray(Charsets.UTF_8))
      it.flush()
    }
  }
}
