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
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.view.WindowManagerGlobal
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
import kotlin.math.cos
import kotlin.math.sin
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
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
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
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
    private val engines = java.util.IdentityHashMap<TextToSpeech, Int>()
    private val handedOn = mutableListOf<String>()
    private val notified = java.util.Collections.newSetFromMap(java.util.IdentityHashMap<Notification, Boolean>())

    @Test
    fun session() {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
        )
        // a phone has a speech recognition service
        val recognizer = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.example.asr"; name = "Recognizer" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), recognizer)
        // and an accelerometer and a compass
        listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)
            .forEach { shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(it)) }
        ShadowAlarmManager.setAutoSchedule(true)
        // frames come as the clock moves, so an animation that runs without end (the listening
        // deck's waveform) does not hold the main looper
        ShadowChoreographer.setPaused(true)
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
            settle()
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
            speech()
            if (!line.startsWith("show") && !line.startsWith("shot")) show()
        }
    }

    private fun step(line: String) {
        val verb = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        when (verb) {
            "activity" -> start(Intent().setComponent(ComponentName(app, resolveActivity(rest))))
            "intent" -> intent(rest)
            "tap" -> if (rest.startsWith("map ")) tapMap(rest.removePrefix("map ").trim().split(Regex("\\s+")).map { it.toDouble() }) else tap(rest)
            "type" -> type(rest.substringBefore('=').trim(), rest.substringAfter('=', "").trim())
            "scroll" -> scroll(rest)
            "back" -> back()
            "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(rest.toLong()))
            "sleep" -> Thread.sleep(rest.toLong())
            "time" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(rest.removePrefix("+").toLong()))
            "gps" -> gps(rest.split(Regex("\\s+")).map { it.toDouble() })
            "say" -> say(rest)
            "tilt" -> tilt(rest.split(Regex("\\s+")).map { it.toDouble() })
            "pick" -> pick(rest)
            "allow" -> allowInstalls()
            "show" -> show()
            "shot" -> shot(rest)
            else -> println("  unknown step '$verb' (activity, intent, tap, type, scroll, back, wait, sleep, time, gps, say, tilt, pick, allow installs, show, shot)")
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
            // a frame's worth of the clock, so the screen still updates after each step
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(50)
        }
        // a phone's speech engine reports itself ready once the app has created it
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { engine ->
            if (engines.putIfAbsent(engine, 0) == null) shadowOf(engine).onInitListener?.onInit(TextToSpeech.SUCCESS)
        }
        // services the app started run as Android would run them
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            val cls = Class.forName(intent.component?.className ?: return@forEach).asSubclass(Service::class.java)
            services.getOrPut(cls.name) { Robolectric.buildService(cls, intent).create() }.withIntent(intent).startCommand(0, ++startId)
        }
        current()?.let { activity ->
            val next = shadowOf(activity).nextStartedActivity
            if (next != null && next.component?.packageName == app.packageName) {
                start(next)
            } else if (next != null) {
                // an intent for another app (a dialler, a browser, the file picker), shown once
                handedOn += "(opens) " + listOfNotNull(next.action, next.dataString).joinToString(" ")
            }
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

    /** The app's windows on screen, the topmost first: a dialog's over the activity's. */
    private fun windows(): List<View> {
        val decor = current()?.window?.decorView ?: return emptyList()
        val views = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
            .get(WindowManagerGlobal.getInstance()) as List<*>
        val over = views.filterIsInstance<View>().dropWhile { it !== decor }.drop(1).filter { it.isAttachedToWindow && it.isShown }
        return over.reversed() + decor
    }

    private fun nodes(merged: Boolean): List<SemanticsNode> =
        windows().flatMap(::composeRoots).onEach { it.measureAndLayoutForTest() }
            .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = merged) }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()) +
            listOfNotNull(config.getOrNull(SemanticsProperties.ToggleableState)?.let { "[${it.name.lowercase()}]" })

    /** The node that shows [text], one with a size on screen before one without. */
    private fun find(text: String, merged: Boolean): SemanticsNode =
        nodes(merged).sortedBy { it.boundsInRoot.isEmpty }.let { all -> all.firstOrNull { n -> n.texts().any { it == text } } ?: all.firstOrNull { n -> n.texts().any { it.contains(text, ignoreCase = true) } } }
            ?: error("nothing on screen shows '$text'")

    private fun tap(text: String) {
        val found = runCatching { find(text, merged = false) }.getOrNull()
        if (found == null) {
            windows().flatMap(::viewTexts).firstOrNull { it.text.toString() == text }?.performClick() ?: error("nothing on screen shows '$text'")
            return
        }
        var node: SemanticsNode? = found
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        val action = node?.config?.getOrNull(SemanticsActions.OnClick) ?: error("'$text' can't be tapped")
        // a finger can't fire a control that the app shows disabled
        if (node.config.contains(SemanticsProperties.Disabled)) return println("  '$text' is disabled")
        action.action?.invoke()
    }

    private fun type(label: String, text: String) {
        val node = nodes(merged = true).firstOrNull { n -> n.config.getOrNull(SemanticsActions.SetText) != null && n.texts().any { it == label } }
            ?: error("no text field labelled '$label'")
        node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
    }

    private fun scroll(text: String) {
        // a lazy list draws what is near the screen only: the screen's list scrolls on until the
        // text shows, or ends without it
        // (an item the list composes ahead of showing it has no size on screen yet)
        fun shown() = runCatching { find(text, merged = false) }.getOrNull()?.takeIf { it.boundsInRoot.height > 0f }
        var offset: Float? = null
        while (shown() == null) {
            val list = nodes(merged = false).firstOrNull { it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null }
                ?: error("nothing on screen shows '$text'")
            val now = list.config[SemanticsProperties.VerticalScrollAxisRange].value()
            if (now == offset) error("'$text' is not in the list")
            offset = now
            scrollBy(list, list.boundsInRoot.height / 2)
        }
        val target = shown()!!
        var node: SemanticsNode? = target.parent
        while (node != null && node.config.getOrNull(SemanticsActions.ScrollBy) == null) node = node.parent
        val scroller = node ?: error("'$text' is not in a scrolling list")
        scrollBy(scroller, target.boundsInRoot.top - scroller.boundsInRoot.top)
    }

    /** Scrolls [list] by [dy] and lets its scroll animation run to its end, frame by frame. */
    private fun scrollBy(list: SemanticsNode, dy: Float) {
        list.config[SemanticsActions.ScrollBy].action?.invoke(0f, dy)
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(10)
        }
    }

    private fun back() {
        val activity = current() ?: error("no activity")
        // a dialog over the activity takes the back key first
        windows().first().takeIf { it !== activity.window.decorView }?.let { dialog ->
            dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            return
        }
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
        // the phone's speech screen, while the app waits for it, hands the words back as its result
        val activity = current()
        if (activity != null && shadowOf(activity).peekNextStartedActivityForResult()?.intent?.action == RecognizerIntent.ACTION_RECOGNIZE_SPEECH) {
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(utterance)))
            return
        }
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
        windows().flatMap(::viewTexts).forEach { println("  ${it.text}") }
        // what the app handed to other apps, and its notifications on screen, once each
        handedOn.forEach { println("  $it") }
        handedOn.clear()
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.filter { notified.add(it) }.forEach {
            println("  (notification) ${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
    }

    /** `tilt <side-to-side°> <front-to-back°> [heading°]`: the readings of a phone held that way. */
    private fun tilt(values: List<Double>) {
        val side = Math.toRadians(values[0])
        val front = Math.toRadians(values[1])
        val heading = Math.toRadians(values.getOrElse(2) { 0.0 })
        val g = SensorManager.GRAVITY_EARTH.toDouble()
        sense(Sensor.TYPE_ACCELEROMETER, g * sin(side), g * sin(front), g * cos(side) * cos(front))
        // the earth's field, about 50 µT, points north and dips down
        sense(Sensor.TYPE_MAGNETIC_FIELD, -25.0 * sin(heading), 25.0 * cos(heading), -43.0)
    }

    private fun sense(type: Int, vararg values: Double) {
        val manager = shadowOf(app.getSystemService(SensorManager::class.java))
        val sensor = manager.getSensorList(type).first()
        val event = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values.map { it.toFloat() }.toFloatArray())
            .setTimestamp(android.os.SystemClock.elapsedRealtimeNanos()).build()
        manager.sendSensorEventToListeners(event, sensor)
    }

    /** `tap map <lat> <lon>`: a finger on the shown map at that point. */
    private fun tapMap(values: List<Double>) {
        fun mapView(v: View?): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { mapView(g.getChildAt(it)) } }
        val view = windows().firstNotNullOfOrNull(::mapView) ?: error("no map on screen")
        var map: MapLibreMap? = null
        view.getMapAsync { map = it }
        settle()
        if (map?.performClick(LatLng(values[0], values[1])) != true) println("  (the map took no tap there)")
    }

    /** `pick <file>`: the file picker answers the app's pending open or create request with [path]. */
    private fun pick(path: String) {
        val activity = current() ?: error("no activity")
        val documents = setOf(Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_CREATE_DOCUMENT)
        val request = generateSequence { shadowOf(activity).nextStartedActivityForResult }.firstOrNull { it.intent.action in documents }
            ?: error("the app has asked for no file")
        val file = File(path).absoluteFile.apply { parentFile?.mkdirs() }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** `allow installs`: on the settings screen the app opened, the user lets it install packages and comes back. */
    private fun allowInstalls() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        stack.lastOrNull()?.pause()?.stop()?.restart()?.start()?.resume()
    }

    /** What the app's speech engines spoke since the last step, as a run has no speaker. */
    private fun speech() {
        engines.replaceAll { engine, printed ->
            val spoken = shadowOf(engine).spokenTextList
            spoken.drop(printed).forEach { println("  (says) $it") }
            spoken.size
        }
    }

    private fun shot(path: String) {
        val decor = current()?.window?.decorView ?: error("no activity")
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        // the windows over the activity (dialogs), centred as Android places them
        windows().dropLast(1).reversed().forEach { window ->
            canvas.save()
            canvas.translate((decor.width - window.width) / 2f, (decor.height - window.height) / 2f)
            window.draw(canvas)
            canvas.restore()
        }
        File(path).apply { absoluteFile.parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  saved ${File(path).absolutePath}")
    }
}
