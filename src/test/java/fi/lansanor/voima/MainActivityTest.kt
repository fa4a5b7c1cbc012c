/*
 * Drives MainActivity under Robolectric, mostly through the WebView shadow, which exposes the
 * registered VoimaNative bridge, the loaded URL, the reload count and the last evaluated script.
 * Tests call bridge methods directly and read the page callback they cause. They also replay
 * requests through the activity's WebViewClient to see what is served, link a cache folder as the
 * vault through FolderDocumentsProvider and a faked picker result, and advance the main looper to
 * run the declaration countdown.
 */
package fi.lansanor.voima

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.DocumentsContract
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * JUnit makes a new instance for each test, so each test gets its own activity and a reload
   * count that starts at zero.
   */
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val webView = activity.findViewById<WebView>(R.id.webView)
  private val bridge = shadowOf(webView).getJavascriptInterface("VoimaNative") as MainActivity.VoimaBridge
  /**
   * A second repository on the same context; plugins it installs are seen by the activity's
   * bridge.
   */
  private val repository = PluginRepository(activity)

  /**
   * The asset loader is given only the URL, so the other members can return fixed values.
   */
  private fun request(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = false
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }

  private fun serve(url: String) =
    shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request(url))?.data?.reader()?.readText()

  /**
   * The manifest id and name are both set to id, and the main.js text names the id, so served
   * files can be told apart.
   */
  private fun install(id: String) =
    repository.installFromUri(Uri.fromFile(pluginZip("plugin.json" to manifest(id, id), "main.js" to "run('$id')")))

  /**
   * Only the latest script is kept, so each check must come right after the action it tests.
   */
  private fun pageCall() = shadowOf(webView).lastEvaluatedJavascript

  private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

  @Test
  fun startShowsTheToolbarMenuAndPage() {
    assertEquals("Voima", activity.supportActionBar!!.title)
    assertEquals("Lisäosat", activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_plugins).title)
    assertEquals("https://appassets.androidplatform.net/assets/index.html", shadowOf(webView).lastLoadedUrl)
    assertTrue(webView.settings.javaScriptEnabled)
    shadowOf(activity).clickMenuItem(R.id.action_reload)
    assertEquals(1, shadowOf(webView).reloadInvocations)
  }

  @Test
  fun pageAndPluginFilesAreServedAndEnabledPluginsListed() {
    install("alpha")
    install("beta")
    // Disabling beta leaves two installed plugins: getPlugins lists only alpha, while
    // getPluginState reports both.
    repository.setEnabled("beta", false)
    assertTrue(serve("https://appassets.androidplatform.net/assets/index.html")!!.contains("VoimaNative.getPlugins()"))
    assertEquals("run('alpha')", serve("https://appassets.androidplatform.net/plugins/alpha/main.js"))

    val plugin = JSONArray(bridge.getPlugins()).let { assertEquals(1, it.length()); it.getJSONObject(0) }
    assertEquals("alpha", plugin.getString("id"))
    assertEquals("https://appassets.androidplatform.net/plugins/alpha/main.js", plugin.getString("entryJsUrl"))
    assertEquals(2, JSONArray(bridge.getPluginState()).length())
  }

  @Test
  fun pluginsMenuOpensTheManagerAndReloadsOnChange() {
    shadowOf(activity).clickMenuItem(R.id.action_plugins)
    val intent = shadowOf(activity).nextStartedActivityForResult.intent
    assertEquals(PluginManagerActivity::class.java.name, intent.component!!.className)
    shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null)
    assertEquals(1, shadowOf(webView).reloadInvocations)
  }

  private fun linkVault(folder: File) {
    folder.mkdirs()
    // root is shared static state, so each test points it at its own folder before the provider is
    // registered.
    FolderDocumentsProvider.root = folder
    Robolectric.setupContentProvider(FolderDocumentsProvider::class.java, FolderDocumentsProvider.AUTHORITY)
    bridge.linkVault()
    val intent = shadowOf(activity).nextStartedActivityForResult.intent
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, intent.action)
    // The faked picker result is the tree URI of document root, which the provider maps to folder.
    val tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "root")
    shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(tree))
  }

  @Test
  fun vaultSavesAndLoadsStateInTheLinkedFolder() {
    assertFalse(JSONObject(bridge.getVaultStatus()).getBoolean("linked"))
    // Without a linked folder, the vault error comes back wrapped as JSON instead of being thrown.
    assertEquals("Paikallista kansiota ei ole valittu.", JSONObject(bridge.saveState("{}")).getString("error"))

    val folder = File(activity.cacheDir, "vault")
    linkVault(folder)
    assertTrue(pageCall().contains("window.onVoimaVaultStatus({\"supported\":true,\"linked\":true,\"directoryName\":\"vault\"})"))
    assertEquals("vault", JSONObject(bridge.getVaultStatus()).getString("directoryName"))

    val state = """{"athlete": {"name": "Aino"}}"""
    // saveState writes voima-state.json plus a backup whose name it returns, and both must hold
    // the exact state text.
    val backup = JSONObject(bridge.saveState(state)).getString("fileName")
    assertEquals(state, File(folder, "voima-state.json").readText())
    assertEquals(state, File(folder, backup).readText())
    val loaded = JSONObject(bridge.loadState())
    assertEquals("Aino", loaded.getString("athleteName"))
    assertEquals(state, loaded.getString("stateJson"))
  }

  @Test
  fun loadingFromAFolderWithoutStateReturnsTheError() {
    linkVault(File(activity.cacheDir, "empty"))
    assertEquals(
      "Valitusta kansiosta ei löytynyt voima-state.json -tiedostoa.",
      JSONObject(bridge.loadState()).getString("error"),
    )
  }

  /**
   * Steps and isRecordAttempt are left out, so the defaults apply: 2.5 kg steps on a normal
   * attempt.
   */
  private fun declare(countdownSeconds: Long = 60) = bridge.showDeclaration(
    """{"athleteName": "Aino", "liftLabel": "Kyykky", "attemptNumber": 2, "previousWeightKg": 100,
      "suggestedWeightKg": 102.5, "sport": "powerlifting", "countdownSeconds": $countdownSeconds}"""
  )

  private fun click(id: Int) = activity.findViewById<View>(id).performClick()

  @Test
  fun declarationShowsThePayloadAndSubmitsTheRaisedWeight() {
    declare()
    assertEquals("Aino", text(R.id.athleteNameText))
    assertEquals("Kyykky | attempt 2", text(R.id.liftMetaText))
    assertEquals("Edellinen 100 kg", text(R.id.previousWeightText))
    assertEquals("102,5 kg", text(R.id.weightText))
    click(R.id.increaseButton)
    // One increase from 102.5 with the default 2.5 kg step gives 105.
    assertEquals("105 kg", text(R.id.weightText))
    click(R.id.submitButton)
    assertEquals("if (window.onVoimaDeclaration) window.onVoimaDeclaration({\"weightKg\":105});", pageCall())
    // A missing weightText view shows that the overlay was removed.
    assertNull(activity.findViewById(R.id.weightText))
  }

  @Test
  fun minusStopsAtThePreviousAttempt() {
    declare()
    click(R.id.decreaseButton)
    assertEquals("100 kg", text(R.id.weightText))
    // The previous weight is 100, so one decrease reaches the floor and disables the button.
    assertFalse(activity.findViewById<View>(R.id.decreaseButton).isEnabled)
    click(R.id.dismissButton)
    assertTrue(pageCall().contains("onVoimaDeclaration({\"reason\":\"dismissed\"})"))
    assertNull(activity.findViewById(R.id.weightText))
  }

  @Test
  fun countdownTurnsRedAndTimesOut() {
    declare(countdownSeconds = 20)
    assertEquals("00:20", text(R.id.countdownText))
    // Six idle seconds take the countdown from 20 to 14, and the red colour is expected by then.
    ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
    assertEquals("00:14", text(R.id.countdownText))
    assertEquals(Color.parseColor("#FF4B4B"), activity.findViewById<TextView>(R.id.countdownText).currentTextColor)
    // Fifteen more seconds pass the remaining 14, so the timeout has fired and removed the
    // overlay.
    ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
    assertTrue(pageCall().contains("onVoimaDeclaration({\"reason\":\"timeout\"})"))
    assertNull(activity.findViewById(R.id.countdownText))
  }
}
