package fi.lansanor.voima

import android.view.View
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PluginManagerActivityTest {
  @Test
  fun showsTheEmptyStateWithoutPlugins() {
    val activity = Robolectric.buildActivity(PluginManagerActivity::class.java).setup().get()
    assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pluginEmptyState).visibility)
    assertEquals(0, activity.findViewById<LinearLayout>(R.id.pluginListContainer).childCount)
  }
}
