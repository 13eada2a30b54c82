// Stand-in for React Native's native libraries under Robolectric: a JVM cannot load Android's .so
// files, so SoLoader reports each one as loaded.
package live.kiddora.stubs

import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    @JvmStatic @Implementation fun loadLibrary(shortName: String): Boolean = true
  }
}
