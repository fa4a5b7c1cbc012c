/*
 * Shows the app's web page in a WebView and links it to native services: installed plugin files, a
 * user-picked vault folder for saved state, and a native attempt-declaration overlay. Requests to
 * the asset-loader origin are answered from bundled assets or the plugins folder, and the page
 * calls in through the VoimaNative bridge. Native results return by running window callbacks in
 * the page, and at most one overlay exists at a time.
 */
package fi.lansanor.voima

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebViewAssetLoader
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * The page and the plugin entry URLs given to it are built on this host, which is the only
     * host the asset loader answers.
     */
    private val appOrigin = "https://${WebViewAssetLoader.DEFAULT_DOMAIN}"
    private lateinit var webView: WebView
    private lateinit var pluginRepository: PluginRepository
    private lateinit var vaultManager: NativeVaultManager
    /**
     * Set together when an overlay opens and cleared together by closeDeclaration.
     */
    private var overlayView: View? = null
    private var overlayController: DeclarationOverlayController? = null

    // The plugin set may have changed when the plugin manager returns RESULT_OK.
    private val pluginManagerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) webView.reload()
        }

    // The folder picker returns null when the user cancels, and nothing changes then.
    private val vaultFolderLauncher = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            // A persistable grant keeps read and write access to the folder after a restart, so
            // the saved URI stays usable.
            contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
            vaultManager.persistTreeUri(uri)
            notifyPage("onVoimaVaultStatus", vaultManager.buildStatusJson())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        pluginRepository = PluginRepository(this)
        vaultManager = NativeVaultManager(this, AppPreferences(this))
        // /assets/ maps to bundled assets and /plugins/ to the plugins folder, so a request for
        // plugins/alpha/main.js reads alpha/main.js there.
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .addPathHandler("/plugins/", InternalPluginPathHandler(pluginRepository.getPluginsDirectory()))
            .build()
        webView = findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                assetLoader.shouldInterceptRequest(request.url)
        }
        // Added before loadUrl because an interface only appears in pages loaded after it is
        // registered.
        webView.addJavascriptInterface(VoimaBridge(), "VoimaNative")
        webView.loadUrl("$appOrigin/assets/index.html")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_plugins -> pluginManagerLauncher.launch(Intent(this, PluginManagerActivity::class.java))
            R.id.action_reload -> webView.reload()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onDestroy() {
        closeDeclaration()
        super.onDestroy()
    }

    // Calls a page function with a JSON argument, only if the page defines it.
    private fun notifyPage(function: String, json: String) {
        // json is pasted in as an object literal, so the page runs, for example,
        // window.onVoimaDeclaration({"weightKg":105}). No result callback is given, so return
        // values are dropped.
        webView.evaluateJavascript("if (window.$function) window.$function($json);", null)
    }

    private fun showDeclarationOverlay(payload: OverlayPayload) {
        // Any open overlay is disposed first, so a second declaration replaces the first instead
        // of stacking on it.
        closeDeclaration()
        val content = findViewById<ViewGroup>(android.R.id.content)
        val view = layoutInflater.inflate(R.layout.overlay_declaration, content, false)
        content.addView(view)
        overlayView = view
        // Submit, dismiss and timeout all close the overlay and then tell the page the result.
        fun report(result: JSONObject) {
            closeDeclaration()
            notifyPage("onVoimaDeclaration", result.toString())
        }
        // Submit reports {"weightKg": w} and dismiss reports {"reason": r} with the controller's
        // reason string.
        overlayController = DeclarationOverlayController(
            view,
            payload,
            onSubmit = { weightKg -> report(JSONObject().put("weightKg", weightKg)) },
            onDismiss = { reason -> report(JSONObject().put("reason", reason)) },
        ).apply { start() }
    }

    /**
     * Does nothing when no overlay is shown; the controller is disposed before its view is
     * detached.
     */
    private fun closeDeclaration() {
        overlayController?.dispose()
        overlayController = null
        overlayView?.let { (it.parent as ViewGroup).removeView(it) }
        overlayView = null
    }

    // A vault failure reaches the page as {"error": message}.
    private fun vaultCall(call: () -> String): String =
        runCatching(call).getOrElse { JSONObject().put("error", it.message).toString() }

    /** The page's bridge. JavaScript calls it off the UI thread, so UI work goes through runOnUiThread. */
    inner class VoimaBridge {
        /**
         * Entry URLs are rooted at $appOrigin/plugins so that the /plugins/ path handler serves
         * them.
         */
        @JavascriptInterface
        fun getPlugins(): String =
            pluginRepository.buildPluginBridgePayload("$appOrigin/plugins").toString()

        @JavascriptInterface
        fun getPluginState(): String = pluginRepository.buildPluginStateJson()

        @JavascriptInterface
        fun getVaultStatus(): String = vaultManager.buildStatusJson()

        /**
         * The launcher is started on the UI thread. If it throws, for example when no app can pick
         * a folder, a toast shows and the page hears nothing.
         */
        @JavascriptInterface
        fun linkVault() = runOnUiThread {
            runCatching { vaultFolderLauncher.launch(null) }.onFailure {
                Toast.makeText(this@MainActivity, R.string.file_picker_error, Toast.LENGTH_SHORT).show()
            }
        }

        @JavascriptInterface
        fun saveState(stateJson: String): String = vaultCall { vaultManager.writeStateSnapshot(stateJson) }

        @JavascriptInterface
        fun loadState(): String = vaultCall { vaultManager.readLatestStateSnapshot() }

        /**
         * The payload is parsed inside the UI-thread block, which may run after this call has
         * already returned to JavaScript.
         */
        @JavascriptInterface
        fun showDeclaration(payloadJson: String) = runOnUiThread {
            showDeclarationOverlay(OverlayPayload.fromJson(JSONObject(payloadJson)))
        }
    }
}
