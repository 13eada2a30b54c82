// Stand-in for Expo's ExpoReactHostFactory (Expo's Android code needs Gradle and the NDK to build).
// With no Expo module installed, the host it builds is React Native's default one.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    DefaultReactHost.getDefaultReactHost(context, packageList)
}
