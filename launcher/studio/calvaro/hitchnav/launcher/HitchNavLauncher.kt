/*
 * The start command: runs the app under Robolectric as Android would (HitchNavApp from the manifest,
 * then an activity from an intent) and follows steps from a file or standard input, playing only
 * the host's and the user's part. After each step it prints the texts on screen. Not a test: the
 * session class is not named *Test, so `mvn test` does not run it. See the README for the steps.
 */
package studio.calvaro.hitchnav.launcher

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSpeechRecognizer
import studio.calvaro.hitchnav.StandIn
import studio.calvaro.hitchnav.phoneOnWifi

fun main(args: Array<String>) {
    StandIn.ensureRunning()
    System.setProperty("hitchnav.steps", args.firstOrNull().orEmpty())
    val result = JUnitCore.runClasses(LauncherSession::class.java)
    result.failures.forEach { println("launcher failed: ${it.trace}") }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LauncherSession {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val stack = ArrayDeque<ActivityController<out Activity>>()
    private val services = HashMap<String, ServiceController<out Service>>()
    private var startId = 0

    @Test
    fun session() {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
        )
        ShadowAlarmManager.setAutoSchedule(true)
        phoneOnWifi(app)
        // Android starts the manifest's content providers (WorkManager's initializer among them)
        val providerFlags = android.content.pm.PackageManager.GET_PROVIDERS or android.content.pm.PackageManager.GET_META_DATA
        app.packageManager.getPackageInfo(app.packageName, providerFlags).providers.orEmpty().forEach {
            Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(android.content.ContentProvider::class.java)).create(it)
        }
        settle()
        val mainActivity = "${app.packageName}.MainActivity"
        if (runCatching { Class.forName(mainActivity) }.isSuccess) {
            start(Intent(Intent.ACTION_MAIN).setClassName(app, mainActivity).addCategory(Intent.CATEGORY_LAUNCHER))
        } else {
            println("(no MainActivity yet: start one with `activity <name>`)")
        }
        val path = System.getProperty("hitchnav.steps").orEmpty()
        val lines = if (path.isBlank()) generateSequence(::readLine) else File(path).readLines().asSequence()
        for (raw in lines) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            runCatching { step(line) }.onFailure { println("  step failed: $it\n    at ${it.stackTrace.take(6).joinToString("\n    at ")}") }
            settle()
            if (!line.startsWith("show") && !line.startsWith("shot")) show()
        }
    }

    private fun step(line: String) {
        val verb = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        when (verb) {
            "activity" -> start(Intent().setComponent(ComponentName(app, resolveActivity(rest))))
            "intent" -> intent(rest)
            "tap" -> tap(rest)
            "type" -> type(rest.substringBefore('=').trim(), rest.substringAfter('=', "").trim())
            "scroll" -> scroll(rest)
            "back" -> back()
            "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(rest.toLong()))
            "time" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(rest.removePrefix("+").toLong()))
            "gps" -> gps(rest.split(Regex("\\s+")).map { it.toDouble() })
            "say" -> say(rest)
            "show" -> show()
            "shot" -> shot(rest)
            else -> println("  unknown step '$verb' (activity, intent, tap, type, scroll, back, wait, time, gps, say, show, shot)")
        }
    }

    /** An activity of the manifest by class name, short name or simple name. */
    private fun resolveActivity(name: String): String {
        val declared = app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_ACTIVITIES)
            .activities.orEmpty().map { it.name }
        return declared.firstOrNull { it == name || it == app.packageName + name || it.substringAfterLast('.') == name }
            ?: error("no activity '$name' in the manifest: ${declared.joinToString()}")
    }

    private fun start(intent: Intent) {
        val cls = Class.forName(intent.component?.className ?: error("no activity for $intent")).asSubclass(Activity::class.java)
        stack.lastOrNull()?.pause()?.stop()
        stack.addLast(Robolectric.buildActivity(cls, intent).setup())
    }

    /** `intent <action> [key=value ...]`: an activity of the app that handles it, else a broadcast. */
    private fun intent(spec: String) {
        val parts = spec.split(Regex("\\s+"))
        val intent = Intent(parts.first()).setPackage(app.packageName)
        parts.drop(1).forEach { intent.putExtra(it.substringBefore('='), it.substringAfter('=')) }
        val activity = app.packageManager.queryIntentActivities(intent, 0).firstOrNull()?.activityInfo
        if (activity != null) start(intent.setClassName(app, activity.name)) else app.sendBroadcast(intent)
    }

    private fun current(): Activity? = stack.lastOrNull()?.get()

    /** Runs the main looper, follows activities the app started and drops finished ones. */
    private fun settle() {
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // services the app started run as Android would run them
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            val cls = Class.forName(intent.component?.className ?: return@forEach).asSubclass(Service::class.java)
            services.getOrPut(cls.name) { Robolectric.buildService(cls, intent).create() }.withIntent(intent).startCommand(0, ++startId)
        }
        current()?.let { activity ->
            val next = shadowOf(activity).nextStartedActivity
            if (next != null && next.component?.packageName == app.packageName) start(next)
        }
        while (stack.isNotEmpty() && stack.last().get().isFinishing) {
            stack.removeLast().pause().stop().destroy()
            println("  (activity finished)")
            stack.lastOrNull()?.restart()?.start()?.resume()
        }
    }

    private fun composeRoots(v: View?): List<ViewRootForTest> = when {
        v is ViewRootForTest -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun nodes(merged: Boolean): List<SemanticsNode> =
        composeRoots(current()?.window?.decorView).onEach { it.measureAndLayoutForTest() }
            .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = merged) }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()) +
            listOfNotNull(config.getOrNull(SemanticsProperties.ToggleableState)?.let { "[${it.name.lowercase()}]" })

    private fun find(text: String, merged: Boolean): SemanticsNode =
        nodes(merged).let { all -> all.firstOrNull { n -> n.texts().any { it == text } } ?: all.firstOrNull { n -> n.texts().any { it.contains(text, ignoreCase = true) } } }
            ?: error("nothing on screen shows '$text'")

    private fun tap(text: String) {
        val found = runCatching { find(text, merged = false) }.getOrNull()
        if (found == null) {
            viewTexts(current()?.window?.decorView).firstOrNull { it.text.toString() == text }?.performClick() ?: error("nothing on screen shows '$text'")
            return
        }
        var node: SemanticsNode? = found
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        val action = node?.config?.getOrNull(SemanticsActions.OnClick) ?: error("'$text' can't be tapped")
        action.action?.invoke()
    }

    private fun type(label: String, text: String) {
        val node = nodes(merged = true).firstOrNull { n -> n.config.getOrNull(SemanticsActions.SetText) != null && n.texts().any { it == label } }
            ?: error("no text field labelled '$label'")
        node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
    }

    private fun scroll(text: String) {
        val target = find(text, merged = false)
        var node: SemanticsNode? = target.parent
        while (node != null && node.config.getOrNull(SemanticsActions.ScrollBy) == null) node = node.parent
        val scroller = node ?: error("'$text' is not in a scrolling list")
        val delta = target.boundsInRoot.top - scroller.boundsInRoot.top
        scroller.config[SemanticsActions.ScrollBy].action?.invoke(0f, delta)
    }

    private fun back() {
        val activity = current() ?: error("no activity")
        if (activity is androidx.activity.ComponentActivity) activity.onBackPressedDispatcher.onBackPressed() else activity.finish()
    }

    private fun gps(values: List<Double>) {
        // a phone's GPS reports at most once a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = values[0]
            longitude = values[1]
            values.getOrNull(2)?.let { speed = (it / 3.6).toFloat() }
            values.getOrNull(3)?.let { bearing = it.toFloat() }
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    }

    private fun say(utterance: String) {
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer() ?: error("the app is not listening")
        val results = Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(utterance))
            putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, floatArrayOf(0.9f))
        }
        shadowOf(recognizer).triggerOnResults(results)
    }

    private fun viewTexts(v: View?): List<TextView> = when {
        v is TextView && v.isShown -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { viewTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun show() {
        val activity = current()
        if (activity == null) {
            println("  (no activity on screen)")
            return
        }
        println("  [${activity.javaClass.simpleName}]")
        nodes(merged = true).flatMap { it.texts() }.filter { it.isNotBlank() }.forEach { println("  $it") }
        viewTexts(activity.window.decorView).forEach { println("  ${it.text}") }
    }

    private fun shot(path: String) {
        val decor = current()?.window?.decorView ?: error("no activity")
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File(path).apply { absoluteFile.parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  saved ${File(path).absolutePath}")
    }
}
