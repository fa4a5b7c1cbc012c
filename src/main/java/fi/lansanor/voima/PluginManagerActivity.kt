/*
 * Shows the installed plugins as a list of inflated rows, each with an enable switch and a remove
 * button, and installs new plugins from a file chosen in the system document picker. All reads and
 * writes go through the one PluginRepository created in onCreate. Every install, toggle or removal
 * sets RESULT_OK. After an install or a removal the whole list is rebuilt from the repository
 * rather than patching single rows. renderPlugins relies on the lateinit fields, so it must not
 * run before onCreate has assigned them.
 */
package fi.lansanor.voima

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch

class PluginManagerActivity : AppCompatActivity() {
    private lateinit var pluginRepository: PluginRepository
    private lateinit var pluginListContainer: LinearLayout
    private lateinit var emptyState: TextView

    /**
     * Registered as a field initializer so that registration happens before the activity is
     * started, as the Activity Result API requires. A null uri means the picker was dismissed, and
     * nothing happens.
     */
    private val openZipLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            installPlugin(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plugin_manager)
        pluginRepository = PluginRepository(this)
        pluginListContainer = findViewById(R.id.pluginListContainer)
        emptyState = findViewById(R.id.pluginEmptyState)
        findViewById<MaterialToolbar>(R.id.pluginToolbar).setNavigationOnClickListener { finish() }
        findViewById<MaterialButton>(R.id.installPluginButton).setOnClickListener {
            openZipLauncher.launch(arrayOf("application/zip", "application/x-zip-compressed", "*/*"))
        }
        renderPlugins()
    }

    private fun installPlugin(uri: Uri) {
        // Any exception thrown during the install is caught here and shown in a dialog, falling
        // back to a generic message when the exception has none. The list is re-rendered only on
        // success.
        runCatching {
            pluginRepository.installFromUri(uri)
        }.onSuccess {
            setResult(RESULT_OK)
            Toast.makeText(this, getString(R.string.plugin_installed, it.name), Toast.LENGTH_SHORT).show()
            renderPlugins()
        }.onFailure {
            AlertDialog.Builder(this)
                .setTitle(R.string.plugin_install_failed_title)
                .setMessage(it.message ?: getString(R.string.plugin_install_failed_message))
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    private fun renderPlugins() {
        // Every existing row is removed first, so calling this again after a change never
        // duplicates entries.
        pluginListContainer.removeAllViews()
        val plugins = pluginRepository.listPlugins()
        emptyState.visibility = if (plugins.isEmpty()) View.VISIBLE else View.GONE
        plugins.forEach { plugin ->
            val itemView = LayoutInflater.from(this).inflate(R.layout.item_plugin, pluginListContainer, false)
            itemView.findViewById<TextView>(R.id.pluginName).text = plugin.name
            itemView.findViewById<TextView>(R.id.pluginMeta).text = getString(R.string.plugin_meta, plugin.id, plugin.version)
            itemView.findViewById<TextView>(R.id.pluginDescription).text =
                plugin.description.ifBlank { getString(R.string.plugin_no_description) }
            itemView.findViewById<MaterialSwitch>(R.id.pluginEnabledSwitch).apply {
                // isChecked is set before the listener is attached, so showing the stored state
                // does not write it back to the repository or set a result.
                isChecked = plugin.enabled
                setOnCheckedChangeListener { _, isChecked ->
                    pluginRepository.setEnabled(plugin.id, isChecked)
                    setResult(RESULT_OK)
                }
            }
            itemView.findViewById<MaterialButton>(R.id.pluginRemoveButton).setOnClickListener {
                AlertDialog.Builder(this)
                    .setTitle(R.string.plugin_remove_title)
                    .setMessage(getString(R.string.plugin_remove_message, plugin.name))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.plugin_remove_confirm) { _, _ ->
                        pluginRepository.deletePlugin(plugin.id)
                        setResult(RESULT_OK)
                        // Rebuilding after the deletion drops the removed row, and it shows the
                        // empty state again if that was the last plugin.
                        renderPlugins()
                    }
                    .show()
            }
            pluginListContainer.addView(itemView)
        }
    }
}
