// Stand-in for the TikTok Business SDK's event and its builder, for runs and tests here. Keeps
// the name and the properties it is given.
package com.tiktok.appevents.base

import org.json.JSONObject

open class TTBaseEvent(val eventName: String, val properties: JSONObject) {
    class Builder(private val eventName: String) {
        private val properties = JSONObject()

        fun addProperty(key: String, value: Any?): Builder = apply { properties.put(key, value) }

        fun build() = TTBaseEvent(eventName, properties)
    }

    override fun toString() = "$eventName $properties"

    companion object {
        @JvmStatic
        fun newBuilder(eventName: String) = Builder(eventName)
    }
}
