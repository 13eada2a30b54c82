package live.kiddora.app

import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import com.facebook.react.common.assets.ReactFontManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  companion object {
    @BeforeClass @JvmStatic fun hooks() = Host.reactNativeTestHooks()
  }

  @Test fun startRegistersTheFourFontFamilies() {
    val app = RuntimeEnvironment.getApplication()
    assertTrue(app is MainApplication)
    // The font manager keeps registered families in a private map: its getTypeface falls back to a
    // system family for any name, so only the map tells what onCreate registered.
    val registered = ReactFontManager::class.java.getDeclaredField("customTypefaceCache")
        .apply { isAccessible = true }.get(ReactFontManager.getInstance()) as Map<*, *>
    val families = mapOf(
        "Jakarta-Medium" to R.font.xml_jakarta_medium,
        "Jakarta-Bold" to R.font.xml_jakarta_bold,
        "Jakarta-ExtraBold" to R.font.xml_jakarta_extra_bold,
        "ionicons" to R.font.xml_ionicons,
    )
    assertEquals(families.keys, registered.keys)
    for ((family, font) in families) {
      assertSame(family, ResourcesCompat.getFont(app, font), registered[family] as Typeface)
    }
  }
}
