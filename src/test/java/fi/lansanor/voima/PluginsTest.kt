/*
 * Tests the plugin manager screen and the plugin files behind it under Robolectric. pluginZip and
 * manifest build packages in the cache folder and are shared with MainActivityTest. pickZip
 * installs a ZIP the way a user would: it clicks install, answers the ACTION_OPEN_DOCUMENT request
 * with the file, then idles the main looper so the result reaches the list. Checks read the list
 * rows, toasts, dialogs, the activity's result code and the plugins directory.
 */
package fi.lansanor.voima

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.materialswitch.MaterialSwitch
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Builds a plugin ZIP in the cache folder from (path, text) pairs. */
fun pluginZip(vararg files: Pair<String, String>): File {
  // createTempFile gives each package a unique name, so several ZIPs in one test never clash.
  val zip = File.createTempFile("test-plugin", ".zip", RuntimeEnvironment.getApplication().cacheDir)
  ZipOutputStream(zip.outputStream()).use { out ->
    files.forEach { (path, text) ->
      out.putNextEntry(ZipEntry(path))
      // Each entry is closed by the next putNextEntry or by closing the stream in use.
      out.write(text.toByteArray())
    }
  }
  return zip
}

/**
 * Every manifest has version 1.2 and entry /main.js. Values go in unescaped, so ids and names must
 * not contain quotes.
 */
fun manifest(id: String, name: String, description: String = "") =
  """{"id": "$id", "name": "$name", "version": "1.2", "description": "$description", "entryJs": "/main.js"}"""

@RunWith(RobolectricTestRunner::class)
class PluginsTest {
  private val repository = PluginRepository(RuntimeEnvironment.getApplication())
  private val controller = Robolectric.buildActivity(PluginManagerActivity::class.java)
  /**
   * Lazy, so tests that install through the repository first see the plugin when the screen is
   * created.
   */
  private val activity by lazy { controller.setup().get() }

  private fun pickZip(zip: File) {
    activity.findViewById<View>(R.id.installPluginButton).performClick()
    val intent = shadowOf(activity).nextStartedActivityForResult.intent
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.action)
    shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
    // Runs posted work so that the rows, toast or dialog from the install exist before the checks.
    ShadowLooper.idleMainLooper()
  }

  private fun rows() = activity.findViewById<LinearLayout>(R.id.pluginListContainer).let { list ->
    (0 until list.childCount).map { list.getChildAt(it) }
  }

  private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

  private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

  private fun dialogMessage() = latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

  @Test
  fun emptyStateShowsWithoutPlugins() {
    assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pluginEmptyState).visibility)
    assertTrue(rows().isEmpty())
  }

  @Test
  fun installedPluginsAreListedByName() {
    pickZip(pluginZip("plugin.json" to manifest("beta", "Beta", "Second"), "main.js" to "1"))
    assertEquals("Lisäosa Beta asennettu.", ShadowToast.getTextOfLatestToast())
    // Here the files sit under a folder, yet the plugin is listed and stored under its id, alpha.
    pickZip(pluginZip("alpha-1/plugin.json" to manifest("alpha", "alpha"), "alpha-1/main.js" to "2"))

    assertEquals(View.GONE, activity.findViewById<View>(R.id.pluginEmptyState).visibility)
    // alpha comes first even though it was installed second, so the rows are not in install order.
    val (first, second) = rows()
    assertEquals("alpha", text(first, R.id.pluginName))
    assertEquals("alpha · versio 1.2", text(first, R.id.pluginMeta))
    assertEquals("Ei kuvausta.", text(first, R.id.pluginDescription))
    assertEquals("Second", text(second, R.id.pluginDescription))
    assertTrue(File(repository.getPluginsDirectory(), "alpha/main.js").isFile)
    // RESULT_OK is what makes MainActivity reload its page.
    assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
  }

  @Test
  fun badPackagesShowTheInstallersMessage() {
    pickZip(pluginZip("readme.txt" to "no manifest"))
    assertEquals("plugin.json not found in plugin package.", dialogMessage())
    // An id containing ../ must be refused with the installer's message and leave nothing
    // installed.
    pickZip(pluginZip("plugin.json" to manifest("../x", "Escape")))
    assertEquals("Plugin id contains unsupported characters.", dialogMessage())
    assertTrue(repository.listPlugins().isEmpty())
    assertTrue(rows().isEmpty())
  }

  @Test
  fun switchDisablesAPluginAcrossVisits() {
    repository.installFromUri(Uri.fromFile(pluginZip("plugin.json" to manifest("alpha", "Alpha"))))
    rows().single().findViewById<MaterialSwitch>(R.id.pluginEnabledSwitch).performClick()
    assertTrue(repository.listEnabledPlugins().isEmpty())
    assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)

    // A fresh activity must read the saved flag, so the switch staying off shows that the disable
    // persisted.
    val reopened = Robolectric.buildActivity(PluginManagerActivity::class.java).setup().get()
    val switch = reopened.findViewById<LinearLayout>(R.id.pluginListContainer).getChildAt(0)
      .findViewById<MaterialSwitch>(R.id.pluginEnabledSwitch)
    assertFalse(switch.isChecked)
    switch.performClick()
    assertEquals("alpha", repository.listEnabledPlugins().single().id)
  }

  @Test
  fun removeAsksFirstAndThenDeletesThePlugin() {
    repository.installFromUri(Uri.fromFile(pluginZip("plugin.json" to manifest("alpha", "Alpha"))))
    val removeButton = rows().single().findViewById<View>(R.id.pluginRemoveButton)
    removeButton.performClick()
    assertEquals("Poistetaanko lisäosa Alpha?", dialogMessage())
    // Negative keeps the plugin; only positive deletes its folder and brings back the empty state.
    latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
    ShadowLooper.idleMainLooper()
    assertEquals(1, rows().size)

    removeButton.performClick()
    latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    ShadowLooper.idleMainLooper()
    assertTrue(rows().isEmpty())
    assertFalse(File(repository.getPluginsDirectory(), "alpha").exists())
    assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pluginEmptyState).visibility)
  }

  @Test
  fun pathHandlerServesOnlyFilesInsideThePluginsFolder() {
    val root = repository.getPluginsDirectory()
    File(root, "alpha").mkdirs()
    File(root, "alpha/style.css").writeText("body {}")
    File(root.parentFile, "secret.txt").writeText("secret")
    // Paths are resolved under root; escapes with ../, missing files and directories all give
    // null.
    val handler = InternalPluginPathHandler(root)

    val response = handler.handle("/alpha/style.css")!!
    assertEquals("text/css", response.mimeType)
    assertEquals("UTF-8", response.encoding)
    assertEquals("body {}", response.data.reader().readText())
    // Extension matching ignores case, and binary types such as PNG get no encoding.
    assertEquals("image/png", guessMimeType("icon.PNG"))
    assertNull(guessEncoding("icon.png"))
    assertNull(handler.handle("alpha/missing.js"))
    assertNull(handler.handle("../secret.txt"))
    assertNull(handler.handle("alpha"))
  }
}
