/*
 * Stores the linked vault folder's URI in a private SharedPreferences file; the setter uses apply,
 * so the disk write happens asynchronously.
 */
package fi.lansanor.voima

import android.content.Context

class AppPreferences(context: Context) {
  private val preferences = context.getSharedPreferences("voima_preferences", Context.MODE_PRIVATE)

  /** The vault folder's tree URI, "" when none is linked. */
  var vaultTreeUri: String
    get() = preferences.getString("vaultTreeUri", "").orEmpty()
    set(value) = preferences.edit().putString("vaultTreeUri", value).apply()
}
