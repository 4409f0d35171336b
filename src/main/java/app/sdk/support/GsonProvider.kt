package app.sdk.support

import app.ipinfo.IpInfoData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

internal object GsonProvider {
    val gson: Gson by lazy { Gson() }

    /** The IP info that the last successful fetch returned. */
    var ipInfo: IpInfoData? = null

    /**
     * A new Type is built on every read; nothing is cached.
     */
    val mapType: Type get() = TypeToken.getParameterized(MutableMap::class.java, String::class.java, Any::class.java).type
}
