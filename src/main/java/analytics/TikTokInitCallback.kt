/*
 * Sets TikTokHelper.tikTokInitialized when the TikTok SDK starts; a failure only logs its code and
 * message and leaves the flag unchanged.
 */
package analytics

import com.bravinex.util.LogUtil
import com.tiktok.TikTokBusinessSdk

/**
 * TikTok 初始化回调：成功后才允许上报购买和广告收益事件
 */
class TikTokInitCallback : TikTokBusinessSdk.TTInitCallback {
    override fun success() {
        TikTokHelper.tikTokInitialized = true
        LogUtil.d("layaSdk.TikTok", "TikTok SDK init success")
    }

    override fun fail(code: Int, msg: String?) {
        LogUtil.e("layaSdk.TikTok", "TikTok SDK init fail: code=$code, msg=$msg")
    }
}
