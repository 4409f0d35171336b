/*
 * Runs a script of calls against the SDK, one line at a time, and prints what each call returns.
 * `run` reads the server port from the manifest metadata, starts the game server there, boots the
 * manifest's providers and creates the game activity. It then sends each script line through
 * `runLine` and settles for about 300 ms after each one. `host.` commands act for the device or
 * the user through Robolectric shadows. Other lines are matched by reflection to a static bridge
 * method, and their arguments are converted from JSON. `activity` is set once, before any line
 * runs, and every helper shares it.
 */
package example

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.bravinex.firebase.FcmService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import gameserver.StandInGameServer
import java.io.File
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import testsupport.AppBoot

/**
 * The example game host: it does the game engine's part and no more. Android (Robolectric) boots
 * the app from the manifest, the stand-in game server listens where LAYA_SDK_BASE_URL points, one
 * game activity binds itself to the SDK, and the calls file drives the bridge one line at a time:
 * `NativeHelper.<method> <JSON array>` or `LayaSdk2.<method> <JSON array>`, or a `host.` line for
 * what the device and the user do. Start it with `-Dcalls=<file>` (default: examples/sample.calls).
 * It runs in a Robolectric sandbox of its own (the extra instrumented package only sets its
 * configuration apart from the tests'), so the SDK starts afresh on the manifest's server address.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["example"])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleHost {
    private lateinit var activity: ExampleGameActivity
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        // Sends android.util.Log output to stdout, so the SDK's logs appear between the echoed
        // script lines.
        ShadowLog.stream = System.out
        // The `!!` makes a missing LAYA_SDK_BASE_URL stop the run before anything starts.
        val baseUrl = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            .metaData.getString("LAYA_SDK_BASE_URL")!!
        val server = StandInGameServer.start(java.net.URI(baseUrl).port)
        // The server is already listening when the SDK's start-up begins; that start-up runs in
        // the onCreate of a manifest provider.
        AppBoot.start()
        val controller: ActivityController<ExampleGameActivity> =
            Robolectric.buildActivity(ExampleGameActivity::class.java).setup()
        activity = controller.get()
        settle()
        val file = File(System.getProperty("calls") ?: "examples/sample.calls")
        // Each line is trimmed first. Blank lines and lines that start with # are skipped.
        file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            println("> $line")
            try {
                runLine(line)
            } catch (e: Throwable) {
                println("error: ${(e.cause ?: e)}")
            }
            // Settling after every line, even one that failed, lets the next line see the effects
            // of the one before.
            settle()
        }
        server.stop()
    }

    private fun runLine(line: String) {
        // The command is the text before the first space. If there is no space, the whole line is
        // the command and `rest` is empty. For example, `NativeHelper.copyText ["x"]` gives the
        // command `NativeHelper.copyText` and the rest `["x"]`.
        val command = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        when (command) {
            "wait" -> waitFor(rest.toLong())
            "host.push" -> fcm().onMessageReceived(remoteMessage(JsonParser.parseString(rest).asJsonObject))
            "host.newToken" -> fcm().onNewToken(rest)
            "host.tapNotification" -> tapNotification()
            "host.grant", "host.deny" -> answerPermission(command == "host.grant")
            "host.click" -> view(rest).performClick()
            "host.touch" -> touch(view(rest.substringBefore(' ')), rest.substringAfter(' ').toFloat())
            "host.type" -> (view(rest.substringBefore(' ')) as TextView).text = rest.substringAfter(' ')
            "host.screen" -> screen(File(rest))
            "host.playProduct" -> playProduct(JsonParser.parseString(rest).asJsonObject)
            else -> callBridge(command, if (rest.isEmpty()) JsonArray() else JsonParser.parseString(rest).asJsonArray)
        }
    }

    /** Calls the static method of the bridge class that has this name and takes this many values. */
    private fun callBridge(command: String, args: JsonArray) {
        val clazz = when (command.substringBefore('.')) {
            "NativeHelper" -> org.cocos2dx.javascript.NativeHelper::class.java
            "LayaSdk2" -> com.bravinex.LayaSdk2::class.java
            else -> throw IllegalArgumentException("unknown call $command")
        }
        val name = command.substringAfter('.')
        // Context parameters are not counted because convert fills them with the activity, so
        // `m(Context, String)` matches a one-value array. When several overloads have the same
        // count, the first one in clazz.methods wins, and Java gives no order for that array.
        val method = clazz.methods.firstOrNull { m ->
            m.name == name && Modifier.isStatic(m.modifiers) &&
                m.parameterTypes.count { !Context::class.java.isAssignableFrom(it) } == args.size()
        } ?: throw NoSuchMethodException("$command with ${args.size()} values")
        // Static methods take a null receiver.
        val result = method.invoke(null, *convert(method, args))
        // Void methods print nothing. Other methods print their result, even when it is null.
        if (method.returnType != Void.TYPE) println("= $result")
    }

    private fun convert(method: Method, args: JsonArray): Array<Any?> {
        // `next` moves through the JSON array on its own, apart from the parameter list, because
        // Context parameters use up no value.
        var next = 0
        return method.parameterTypes.map { type ->
            if (Context::class.java.isAssignableFrom(type)) return@map activity
            val value: JsonElement = args[next++]
            when {
                value.isJsonNull -> null
                // A JSON primitive gives its text, so 5 arrives as "5". Objects and arrays arrive
                // as their JSON text, so {"a":1} arrives as that string.
                type == String::class.java -> if (value.isJsonPrimitive) value.asString else value.toString()
                type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> value.asInt
                type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> value.asLong
                type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> value.asDouble
                type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> value.asBoolean
                else -> com.google.gson.Gson().fromJson(value, type)
            }
        }.toTypedArray()
    }

    /**
     * Each call builds a new service instance.
     */
    private fun fcm(): FcmService = Robolectric.buildService(FcmService::class.java).create().get()

    private fun remoteMessage(data: com.google.gson.JsonObject): RemoteMessage =
        RemoteMessage(data.entrySet().associate { it.key to it.value.asString })

    private fun tapNotification() {
        val notification = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
            .allNotifications.last()
        notification.contentIntent.send()
        settle()
        // If the tap started no activity, nothing more happens.
        val intent = shadowOf(app).nextStartedActivity ?: return
        val clazz = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // Robolectric records started activities without creating them, so the activity the
        // notification opens is built here and taken through its lifecycle.
        Robolectric.buildActivity(clazz, intent).setup()
        // The SDK may start the app's launch activity in turn: the example activity is that one.
        shadowOf(app).nextStartedActivity?.let { println("started ${it.component?.className}") }
    }

    private fun answerPermission(grant: Boolean) {
        // Answers the game activity's most recent request. If it made none, this only prints a
        // note.
        val request = shadowOf(activity).lastRequestedPermission ?: return println("no permission was requested")
        // The grant also goes to the package manager, so later permission checks see it as well as
        // the callback.
        if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result }
        )
    }

    /** The view with this id name on the dialog that shows, else on the activity. */
    private fun view(idName: String): View {
        val id = app.resources.getIdentifier(idName, "id", app.packageName)
        // Only a dialog that is still showing is searched, so a dismissed dialog falls through to
        // the activity.
        val dialog: Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        return dialog?.findViewById(id) ?: activity.findViewById(id)
            ?: throw IllegalArgumentException("no view $idName")
    }

    private fun touch(view: View, fraction: Float) {
        val time = SystemClock.uptimeMillis()
        // A down and an up at the same point and time make a tap at that fraction of the width,
        // centred vertically.
        val x = view.width * fraction
        val y = view.height / 2f
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0))
    }

    private fun screen(file: File) {
        val root = (ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window ?: activity.window).decorView
        // A view that has not been laid out has zero size, and createBitmap rejects zero sizes, so
        // each side is at least 1 pixel.
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // absoluteFile is needed because a relative path such as `shot.png` has a null parent.
        // Missing folders are created.
        file.absoluteFile.parentFile?.mkdirs()
        // PNG is lossless, so it ignores the quality value of 100.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen ${file.path} ${bitmap.width}x${bitmap.height}")
    }

    private fun playProduct(p: com.google.gson.JsonObject) {
        // A missing field throws here because p[...] returns null.
        com.android.billingclient.api.PlayCatalog.register(
            p["id"].asString, p["type"].asString, p["priceMicros"].asLong,
            p["currency"].asString, p["formattedPrice"].asString
        )
    }

    private fun waitFor(ms: Long) {
        // Runs for real wall-clock time. Each step advances the looper's clock by 50 ms and then
        // sleeps 50 ms so background threads can make progress. For example, `wait 1000` takes
        // about 20 steps.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    /** Lets the main looper and the background work (server calls, coroutines) settle. */
    private fun settle() = waitFor(300)
}
