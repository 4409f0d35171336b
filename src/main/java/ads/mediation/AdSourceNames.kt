package ads.mediation

/**
 * Maps a mediation source to the SDK name passed to AdjustAdRevenue, with an empty string for
 * unknown sources.
 */
object AdSourceNames {

    @JvmStatic
    fun getSdkName(sourceName: String): String {
        return if ("ADMOB" == sourceName) {
            "admob_sdk"
        } else if ("MAX" == sourceName) {
            "applovin_max_sdk"
        } else {
            ""
        }
    }
}
