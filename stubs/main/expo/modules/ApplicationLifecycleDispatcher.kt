// Stand-in for Expo's ApplicationLifecycleDispatcher (Expo's Android code needs Gradle and the NDK to
// build). It hands the Application's events to the lifecycle listeners of the installed Expo modules;
// with none installed, there is no one to hand them to.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {}

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
