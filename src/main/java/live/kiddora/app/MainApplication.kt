/*
 * Android application entry point that sets up React Native with Expo. The React host is built
 * lazily from the autolinked package list plus ExploreAudioPackage. onCreate registers bundled
 * fonts under family names and sets the new-architecture release level, both before
 * loadReactNative runs. Create and configuration events are then forwarded to Expo's lifecycle
 * dispatcher.
 */
package live.kiddora.app

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.common.assets.ReactFontManager
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {
  /**
   * Built on first access, not at construction, with the Expo default host factory.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          add(ExploreAudioPackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Registers each font resource under the family name that JavaScript styles refer to.
    ReactFontManager.getInstance()
        .addCustomFont(this, "Jakarta-Medium", R.font.xml_jakarta_medium)
    ReactFontManager.getInstance().addCustomFont(this, "Jakarta-Bold", R.font.xml_jakarta_bold)
    ReactFontManager.getInstance().addCustomFont(this, "Jakarta-ExtraBold", R.font.xml_jakarta_extra_bold)
    ReactFontManager.getInstance().addCustomFont(this, "ionicons", R.font.xml_ionicons)
    DefaultNewArchitectureEntryPoint.releaseLevel =
        try {
          // "stable".uppercase() gives "STABLE", so valueOf yields STABLE, and the catch branch
          // also falls back to STABLE.
          ReleaseLevel.valueOf("stable".uppercase())
        } catch (e: IllegalArgumentException) {
          ReleaseLevel.STABLE
        }
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Forwards configuration changes so Expo modules see them after the platform handles them.
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
