// Stand-in for the Adjust SDK's ADID callback, for runs and tests here.
package com.adjust.sdk

fun interface OnAdidReadListener {
    fun onAdidRead(adid: String?)
}
