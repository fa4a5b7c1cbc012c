/*
 * Builds MainActivity through Robolectric's full lifecycle setup and prints the toolbar title, the
 * menu titles joined with commas, and the URL the WebView loaded, to show the start screen without
 * a device.
 */
package fi.lansanor.voima

import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app with Robolectric as its host and prints the screen: `mvn -q test -Dtest=StartApp`. Not a test. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
    println("Title: ${activity.supportActionBar!!.title}")
    println("Menu: " + (0 until menu.size()).joinToString { menu.getItem(it).title })
    println("Page: " + shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
  }
}
