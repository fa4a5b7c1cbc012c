package fi.lansanor.voima

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File

/**
 * Stand-in for Android's documents provider, the system app behind the folder picker, for tests
 * under Robolectric: it serves the plain folder [root] as the tree "root" through the documents
 * contract, as much as DocumentFile asks for (query, create, open). It is a plain ContentProvider
 * because Robolectric's resolver calls the 5-argument query that DocumentsProvider refuses.
 */
class FolderDocumentsProvider : ContentProvider() {
  companion object {
    const val AUTHORITY = "fi.lansanor.voima.documents"
    lateinit var root: File
  }

  private fun file(documentId: String) = if (documentId == "root") root else File(root, documentId)

  override fun onCreate() = true

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
    val documentId = DocumentsContract.getDocumentId(uri)
    val files = if (uri.lastPathSegment == "children") file(documentId).listFiles().orEmpty().toList()
    else listOf(file(documentId)).filter { it.exists() }
    val cursor = MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID))
    files.forEach { file ->
      cursor.addRow(cursor.columnNames.map { column ->
        when (column) {
          Document.COLUMN_DOCUMENT_ID -> if (file == root) "root" else file.name
          Document.COLUMN_DISPLAY_NAME -> file.name
          Document.COLUMN_MIME_TYPE -> if (file.isDirectory) Document.MIME_TYPE_DIR else "application/json"
          else -> null
        }
      })
    }
    return cursor
  }

  override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
    // Only createDocument is handled, always as an empty file directly in root whatever the parent
    // or MIME type; a real DocumentsProvider creates the document under the parent and makes a
    // directory for the directory type.
    if (method != "android:createDocument") return null
    val name = extras!!.getString(Document.COLUMN_DISPLAY_NAME)!!
    File(root, name).createNewFile()
    val parent = extras.getParcelable("uri", Uri::class.java)!!
    return Bundle().apply { putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, name)) }
  }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

  /**
   * Null here, while DocumentsProvider returns the document's MIME type.
   */
  override fun getType(uri: Uri): String? = null

  override fun insert(uri: Uri, values: ContentValues?): Uri? = null

  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
