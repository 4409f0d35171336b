package app.sdk.support

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

internal object GsonProvider {
    private val gsonLazy: Lazy<Gson> = lazy { Gson() }

    val gson: Gson by gsonLazy

    /** The IP info that the last successful fetch returned. */
    var ipInfo: app.ipinfo.IpInfoData? = null

    /**
     * A new Type is built on every read; nothing is cached.
     */
    val mapType: Type get() = TypeToken.getParameterized(MutableMap::class.java, String::class.java, Any::class.java).getType()
}
