// Stand-in for Expo's ReactActivityDelegateWrapper (Expo's Android code needs Gradle and the NDK to
// build). With no Expo module to hook into the activity, it is React Native's delegate for the
// wrapped delegate's component, with the New Architecture flag it is given.
package expo.modules

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  private val isNewArchitectureEnabled: Boolean,
  delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun isFabricEnabled() = isNewArchitectureEnabled
}
