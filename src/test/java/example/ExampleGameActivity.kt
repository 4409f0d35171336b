/*
 * Acts as the game engine's activity in tests. When created, it registers itself as a callback
 * listener and binds itself to both SDK entry points, and it prints each callback with its
 * URL-encoded data decoded.
 */
package example

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.sdk.support.CocosUtilHolder
import com.bravinex.LayaCallback
import com.bravinex.LayaSdk
import java.net.URLDecoder
import org.cocos2dx.javascript.NativeHelper

/**
 * The example game's activity: it does what the engine's activity does for the SDK and no more.
 * It takes every callback and prints it, binds itself to the SDK, and hands the answer of the
 * notification-permission request (request code 9999) to the SDK's waiting callback.
 */
class ExampleGameActivity : AppCompatActivity(), LayaCallback {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LayaSdk.addCallback(this)
        LayaSdk.bindLayaActivity(this)
        NativeHelper.bindActivity(this)
    }

    override fun callback(type: String?, data: String?) {
        println("callback $type ${data?.let { URLDecoder.decode(it, "UTF-8") }}")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 0 is PERMISSION_GRANTED. An empty result array counts as a denial. Clearing the callback
        // after it fires means a second grant does nothing.
        if (requestCode == 9999 && grantResults.isNotEmpty() && grantResults.all { it == 0 }) {
            CocosUtilHolder.readyCallback?.onReady()
            CocosUtilHolder.readyCallback = null
        } else if (requestCode == 9999) {
            println("notification permission denied")
        }
    }
}
