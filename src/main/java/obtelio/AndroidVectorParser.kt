/*
 * Wraps AndroidX TypedArrayUtils and TypedArray reads for attributes from an XML parser and
 * records in config the changing-configuration bits of every TypedArray it touches. Callers obtain
 * an array through obtainAttributes and then read values through the getters, each of which merges
 * the array's bits after reading. config grows over the object's whole life and can be seeded
 * through the constructor. Because this is a data class, equals and copy include the mutable
 * config.
 */
package obtelio

import android.content.res.ColorStateList
import android.content.res.Resources
import android.content.res.TypedArray
import android.util.AttributeSet

import androidx.core.content.res.ComplexColorCompat
import androidx.core.content.res.TypedArrayUtils

import org.xmlpull.v1.XmlPullParser

/**
 * Every read ORs the TypedArray's changing configurations into config. Callers can then tell which
 * configuration changes affect the parsed values.
 */
data class AndroidVectorParser(val xmlParser: XmlPullParser, var config:Int = 0){

    /**
     * Bits are only ever added, never cleared, so config covers everything read so far.
     */
    private fun updateConfig(newConfigurations: Int) {
        // For example, config 0x1 merged with 0x4 becomes 0x5, and merging 0x1 again leaves 0x5.
        config = config or newConfigurations
    }

    fun obtainAttributes(
        res: Resources, theme: Resources.Theme?, set: AttributeSet, attrs: IntArray
    ): TypedArray {
        // TypedArrayUtils obtains from the theme when one is given and from res when theme is
        // null.
        val a = TypedArrayUtils.obtainAttributes(res, theme, set, attrs)
        // The caller owns the returned array and must recycle it; nothing in this class recycles
        // it.
        updateConfig(a.changingConfigurations)
        return a
    }

    /**
     * The named getters return defaultValue when xmlParser has no attribute named attrName, even
     * if the TypedArray holds a value at resId.
     */
    fun getNamedInt(
        typedArray: TypedArray, attrName: String, resId: Int, defaultValue: Int
    ): Int {
        val value = TypedArrayUtils.getNamedInt(typedArray, xmlParser, attrName, resId, defaultValue)
        updateConfig(typedArray.changingConfigurations)
        return value
    }

    fun getNamedColorStateList(
        typedArray: TypedArray, theme: Resources.Theme?, attrName: String, id: Int
    ): ColorStateList? {
        // Null when xmlParser lacks attrName or the array has no color state list at id.
        val value = TypedArrayUtils.getNamedColorStateList(typedArray, xmlParser, theme, attrName, id)
        updateConfig(typedArray.changingConfigurations)
        return value
    }

    fun getDimension(typedArray: TypedArray, id: Int, defaultValue: Float): Float {
        // TypedArray.getDimension converts the value to pixels with the display metrics, while
        // defaultValue is returned unconverted when the index is unset.
        val value = typedArray.getDimension(id, defaultValue)
        updateConfig(typedArray.changingConfigurations)
        return value
    }

    fun getNamedBoolean(typedArray: TypedArray, attrName: String, resId: Int, defaultValue: Boolean): Boolean {
        val value = TypedArrayUtils.getNamedBoolean(typedArray, xmlParser, attrName, resId, defaultValue)
        updateConfig(typedArray.changingConfigurations)
        return value
    }

    fun getNamedFloat(
        typedArray: TypedArray, attrName: String, resId: Int, defaultValue: Float
    ): Float {
        val value = TypedArrayUtils.getNamedFloat(typedArray, xmlParser, attrName, resId, defaultValue)
        updateConfig(typedArray.changingConfigurations)
        return value
    }

    fun getNamedComplexColor(
        typedArray: TypedArray, theme: Resources.Theme?, attrName: String, resId: Int, defaultColor: Int
    ): ComplexColorCompat {
        // The ComplexColorCompat holds either a gradient or a plain color; when xmlParser lacks
        // attrName, it wraps defaultColor.
        val value = TypedArrayUtils.getNamedComplexColor(typedArray, xmlParser, theme, attrName, resId, defaultColor)
        updateConfig(typedArray.changingConfigurations)
        return value
    }

    /**
     * The index-only getters skip the attribute-name check on xmlParser and read the TypedArray
     * directly.
     */
    fun getFloat(typedArray: TypedArray, id: Int, defaultValue: Float): Float {
        val value = typedArray.getFloat(id, defaultValue)
        updateConfig(typedArray.changingConfigurations)
        return value
    }

    fun getString(typedArray: TypedArray, id: Int): String? {
        // Null when the index holds no value.
        val value = typedArray.getString(id)
        updateConfig(typedArray.changingConfigurations)
        return value
    }

    fun getInt(typedArray: TypedArray, id: Int, defaultValue: Int): Int {
        val value = typedArray.getInt(id, defaultValue)
        updateConfig(typedArray.changingConfigurations)
        return value
    }


}
