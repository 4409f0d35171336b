/*
 * Turns a JSON array of strings into a mutable ArrayList, giving an empty list for null, blank,
 * JSON null or unparsable input and logging parse errors.
 */
package app.sdk.support

import com.google.gson.reflect.TypeToken
import com.bravinex.util.LogUtil

fun parseStringList(json: String?): ArrayList<String> {
    if (json.isNullOrBlank()) return arrayListOf()
    return try {
        val type = object : TypeToken<List<String>>() {}.getType()
        val list: List<String>? = GsonProvider.gson.fromJson(json, type)
        ArrayList(list.orEmpty())
    } catch (e: Exception) {
        LogUtil.e("layaSdk", "toStringList() error : $e")
        arrayListOf()
    }
}
