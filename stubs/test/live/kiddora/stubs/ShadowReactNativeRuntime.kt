// Stand-ins for the JNI calls of React Native's native runtime (Hermes, Fabric) that MainActivity's
// launch reaches on the main thread, under Robolectric: a JVM cannot load their C++ halves, so each
// hybrid object gets an empty HybridData and the component registry registers nothing.
package live.kiddora.stubs

import com.facebook.jni.HybridData
import com.facebook.react.defaults.DefaultComponentsRegistry
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.runtime.hermes.HermesInstance
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(HermesInstance::class)
class ShadowHermesInstance {
  companion object {
    @JvmStatic @Implementation fun initHybrid(allocInOldGenBeforeTTI: Boolean) = HybridData()
  }
}

@Implements(ComponentFactory::class)
class ShadowComponentFactory {
  companion object {
    @JvmStatic @Implementation fun initHybrid() = HybridData()
  }
}

@Implements(DefaultComponentsRegistry::class)
class ShadowDefaultComponentsRegistry {
  companion object {
    @JvmStatic @Implementation fun register(componentFactory: ComponentFactory) {}
  }
}

/** SurfaceHandlerBinding is internal to React Native's Kotlin, so it is named, not referenced. */
@Implements(className = "com.facebook.react.fabric.SurfaceHandlerBinding")
class ShadowSurfaceHandlerBinding {
  @Implementation fun initHybrid(surfaceId: Int, moduleName: String) {}
}
