/*
 * Launches MainActivity through Robolectric and checks three things: its theme carries AppCompat
 * attributes, its content is a ReactSurfaceView for the main component, and default back handling
 * finishes it.
 */
package live.kiddora.app

import android.view.ViewGroup
import androidx.appcompat.R as AppCompatR
import com.facebook.react.runtime.ReactSurfaceView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  companion object {
    @BeforeClass @JvmStatic fun hooks() = Host.reactNativeTestHooks()
  }

  @Test fun launchShowsTheSurfaceOfMainInAnAppCompatThemeAndBackFinishes() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val theme = activity.obtainStyledAttributes(AppCompatR.styleable.AppCompatTheme)
    assertTrue(theme.hasValue(AppCompatR.styleable.AppCompatTheme_windowActionBar))
    theme.recycle()
    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    // The view's class name is the failure message, so a wrong view names itself.
    assertTrue(content.javaClass.name, content is ReactSurfaceView)
    assertEquals("main", activity.reactActivityDelegate.mainComponentName)
    activity.invokeDefaultOnBackPressed()
    assertTrue(activity.isFinishing)
  }
}
