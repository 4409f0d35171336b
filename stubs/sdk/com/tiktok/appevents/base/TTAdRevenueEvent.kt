// Stand-in for the TikTok Business SDK's ad revenue event, for runs and tests here. Keeps the
// JSON object it is given as its properties.
package com.tiktok.appevents.base

import org.json.JSONObject

class TTAdRevenueEvent(properties: JSONObject) : TTBaseEvent(EVENT_NAME, properties) {
    class Builder(private val json: JSONObject) {
        fun build() = TTAdRevenueEvent(JSONObject(json.toString()))
    }

    companion object {
        const val EVENT_NAME = "AdRevenue"

        @JvmStatic
        fun newBuilder(json: JSONObject) = Builder(json)
    }
}
