/*
 * Checks how AndroidVectorParser reads attributes from a set built by Robolectric. The same set is
 * passed both as the parser and as the AttributeSet for obtainAttributes, so the named getters can
 * look names up in it. The tests cover reading values by index, the parser's config combining the
 * typed array's changing configurations with the value given to the constructor, and named getters
 * returning their defaults when the name is missing from the parser.
 */
package obtelio

import android.content.pm.ActivityInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class AndroidVectorParserTest {
    // attribute ids in ascending order, as obtainAttributes expects
    private val attrs = intArrayOf(android.R.attr.enabled, android.R.attr.text, android.R.attr.alpha)
    /**
     * Three attributes with literal values: a boolean, a reference to a string resource and a
     * float.
     */
    private val set = Robolectric.buildAttributeSet()
        .addAttribute(android.R.attr.enabled, "true")
        .addAttribute(android.R.attr.text, "@android:string/ok")
        .addAttribute(android.R.attr.alpha, "0.5")
        .build()

    @Test
    fun readsValuesAndAddsChangingConfigurations() {
        val parser = AndroidVectorParser(set as XmlPullParser, ActivityInfo.CONFIG_ORIENTATION)
        val a = parser.obtainAttributes(RuntimeEnvironment.getApplication().resources, null, set, attrs)
        assertTrue(parser.getNamedBoolean(a, "enabled", 0, false))
        // The reference resolves to the framework's OK string.
        assertEquals("OK", parser.getString(a, 1))
        assertEquals(0.5f, parser.getNamedFloat(a, "alpha", 2, 1f), 0f)
        // the localized string makes the array depend on the locale
        assertNotEquals(0, a.changingConfigurations and ActivityInfo.CONFIG_LOCALE)
        // config is the constructor's value ORed with the typed array's flags, which here means
        // orientation plus at least locale.
        assertEquals(ActivityInfo.CONFIG_ORIENTATION or a.changingConfigurations, parser.config)
    }

    @Test
    fun namedGettersNeedTheAttributeInTheParser() {
        val parser = AndroidVectorParser(set as XmlPullParser)
        val a = parser.obtainAttributes(RuntimeEnvironment.getApplication().resources, null, set, attrs)
        // The set has no rotation attribute, so both named getters return their defaults even
        // though index 2 holds 0.5. getFloat, which reads by index only, returns 0.5.
        assertEquals(1f, parser.getNamedFloat(a, "rotation", 2, 1f), 0f)
        assertEquals(7, parser.getNamedInt(a, "rotation", 2, 7))
        assertEquals(0.5f, parser.getFloat(a, 2, 1f), 0f)
    }
}
