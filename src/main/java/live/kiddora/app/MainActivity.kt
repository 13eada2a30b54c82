package live.kiddora.app

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme is set before super.onCreate so it applies before any views are created.
    setTheme(R.style.AppTheme)
    // Passing null means no saved instance state is restored from a previous activity instance.
    super.onCreate(null)
  }
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // Up to API 30, move the task to the back instead of finishing the activity.
      if (!moveTaskToBack(false)) super.invokeDefaultOnBackPressed()
      return
    }
    // From API 31 on, the default back handling is used.
    super.invokeDefaultOnBackPressed()
  }
}
