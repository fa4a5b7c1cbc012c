/*
 * Serves files from a directory to WebViewAssetLoader, streaming each one with a MIME type and
 * charset guessed from its name.
 */
package fi.lansanor.voima

import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import java.io.File
import java.io.FileInputStream

class InternalPluginPathHandler(
  private val rootDirectory: File
) : WebViewAssetLoader.PathHandler {
  override fun handle(path: String): WebResourceResponse? {
    // Canonical paths resolve ".." and symlinks for the prefix check, and the appended separator
    // excludes the root itself.
    val requested = File(rootDirectory, path.trimStart('/')).canonicalFile
    val root = rootDirectory.canonicalFile
    // Only serve regular files located inside the root directory
    if (!requested.exists() || !requested.isFile || !requested.path.startsWith(root.path + File.separator)) {
      return null
    }

    val mimeType = guessMimeType(requested.name)
    val encoding = guessEncoding(requested.name)
    return WebResourceResponse(mimeType, encoding, FileInputStream(requested))
  }
}
