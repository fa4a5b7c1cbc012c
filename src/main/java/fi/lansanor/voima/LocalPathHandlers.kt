/*
 * Maps a file name's extension, ignoring case, to a MIME type and a charset for local responses.
 */
package fi.lansanor.voima

import java.net.URLConnection

internal fun guessMimeType(path: String): String {
  // A name with no dot gives an empty extension, and unknown types fall back to URLConnection's
  // guess, then octet-stream.
  return when (path.substringAfterLast('.', "").lowercase()) {
    "css" -> "text/css"
    "js" -> "application/javascript"
    "json" -> "application/json"
    "webmanifest" -> "application/manifest+json"
    "svg" -> "image/svg+xml"
    "png" -> "image/png"
    "jpg", "jpeg" -> "image/jpeg"
    else -> URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream"
  }
}

internal fun guessEncoding(path: String): String? {
  // Text types get UTF-8, and all others get null, leaving the charset unset.
  return when (path.substringAfterLast('.', "").lowercase()) {
    "html", "css", "js", "json", "svg", "txt", "webmanifest" -> "UTF-8"
    else -> null
  }
}
