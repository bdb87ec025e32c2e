package studio.calvaro.hitchnav

import android.os.SystemClock
import android.location.LocationManager
import android.location.Location
import android.Manifest
import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.runBlocking
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.startup.InitializationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Runs the main looper until check holds or the time is up (long enough for a busy machine). */
internal fun waitUntil(timeoutMs: Long = 45_000, check: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (runCatching(check).getOrDefault(false)) return true
        Thread.sleep(100)
    }
    return false
}

/**
 * Starts the manifest's androidx-startup provider (WorkManager's initializer) as Android does and
 * Robolectric does not. Both keep their instance in static fields, so the ones an earlier test in
 * this JVM made (bound to that test's Application) are dropped first.
 */
internal fun startWorkManager() {
    fun clear(className: String, vararg fields: String) = fields.forEach {
        Class.forName(className).getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }
    clear("androidx.startup.AppInitializer", "sInstance")
    clear("androidx.work.impl.WorkManagerImpl", "sDelegatedInstance", "sDefaultInstance")
    Robolectric.setupContentProvider(InitializationProvider::class.java, "studio.calvaro.hitchnav.androidx-startup")
}

/**
 * Waits until this app's start-up chain has opened the offline brain. The brain database is one
 * instance per process, so until then it holds the handle an earlier test in this JVM opened,
 * which Robolectric has closed since.
 */
internal fun awaitBrain(app: HitchNavApp): Boolean {
    // the instance keeps the context it was made with; its preferences record each extraction
    val context = app.brainDatabase.javaClass.getDeclaredField("appContext").apply { isAccessible = true }.get(app.brainDatabase) as Context
    // this app's chain re-extracts the bundled brain once, closing the handle meanwhile; the
    // next step of the chain hands AppDatabase a sink that holds this app
    val sink = Class.forName("studio.calvaro.hitchnav.core.data.AppDatabase").getDeclaredField("legacyMarkedSpotsSink").apply { isAccessible = true }
    fun chainPassedBrain() = sink.get(null)?.let { f -> f.javaClass.declaredFields.any { it.isAccessible = true; it.get(f) === app } } == true
    return waitUntil {
        chainPassedBrain() &&
            context.getSharedPreferences("hitch_brain_meta", Context.MODE_PRIVATE).getInt("installed_brain_rev", 0) > 0 && app.brainDatabase.isReady()
    } && runBlocking { app.brainDatabase.ensureInitialized() } // after any earlier app's start-up chain has re-extracted it
}

/** The phone is on Wi-Fi with internet (Robolectric's default network reports no capabilities). */
internal fun phoneOnWifi(context: Context) {
    val cm = context.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** The location permission, granted as in an earlier run: MainActivity then starts the GPS as it opens. */
internal fun locationGranted(app: HitchNavApp) = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

/** A screen hosted without MainActivity: the GPS, permitted, is started as MainActivity starts it. */
internal fun gpsStartedWithoutMainActivity(app: HitchNavApp) {
    locationGranted(app)
    app.locationRepository.startIfPermitted()
}

/**
 * The GPS, once the app has started it, reports a fix at [lat], [lon] (true once the app has it,
 * waiting with [until]: a listening screen hands it on only as frames run).
 */
internal fun gpsFixAt(
    app: HitchNavApp, lat: Double, lon: Double, bearing: Float? = null, speedKmh: Float? = null, timeMs: Long = System.currentTimeMillis(),
    until: (() -> Boolean) -> Boolean = { waitUntil(check = it) },
): Boolean {
    val fix = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lon
        accuracy = 5f
        bearing?.let { setBearing(it) }
        speedKmh?.let { setSpeed(it / 3.6f) }
        time = timeMs
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    val gps = shadowOf(app.getSystemService(LocationManager::class.java))
    return until { gps.simulateLocation(fix); app.locationRepository.telemetry.value.lastFix != null }
}

/** Starts the stand-in server (stubs/standin) once per test JVM and talks to its control paths. */
object StandIn {
    private const val PORT = 18443

    private fun listening() = runCatching { Socket("127.0.0.1", PORT).close() }.isSuccess

    fun ensureRunning() {
        if (listening()) return
        ProcessBuilder("python3", "stubs/standin/server.py", "start", "target/standin", "--port", "$PORT")
            .redirectErrorStream(true).start().waitFor()
        Runtime.getRuntime().addShutdownHook(Thread {
            ProcessBuilder("python3", "stubs/standin/server.py", "stop", "target/standin").start().waitFor()
        })
    }

    private fun control(path: String): JSONObject {
        val connection = URL("http://127.0.0.1:$PORT$path").openConnection(java.net.Proxy.NO_PROXY) as HttpURLConnection
        return connection.inputStream.bufferedReader().use { JSONObject(it.readText()) }
    }

    fun reset(vararg failingHosts: String) {
        control("/_standin/reset")
        failingHosts.forEach { control("/_standin/fail?host=$it") }
    }

    /** What a host keeps under a name (posted items, a guardian outbox...). */
    fun stored(host: String, name: String): JSONArray = control("/_standin/stored?host=$host&name=$name").getJSONArray("items")

    /** Requests the stand-in has answered since the last reset. */
    fun requests(): JSONArray = control("/_standin/log").getJSONArray("requests")

    fun sawRequest(host: String, path: String): Boolean {
        val all = requests()
        return (0 until all.length()).any { all.getJSONObject(it).let { r -> r.getString("host") == host && r.getString("path") == path } }
    }
}

private val hosted = mutableListOf<ActivityController<*>>()

/**
 * The activity, kept to be closed by [closeHostedScreens] when the test ends. Compose's main
 * dispatcher is shared by the whole test process: a dispatch that it posted in an earlier test went
 * with that test's main looper and would hold this one's recomposition for good, so it is posted anew.
 */
internal fun <T : Activity> ActivityController<T>.hosted(): T {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    AndroidUiDispatcher::class.java.declaredFields.filter { it.name.startsWith("scheduled") }
        .forEach { it.isAccessible = true; it.setBoolean(dispatcher, false) }
    dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
    return also { hosted += it }.get()
}

/**
 * Closes the hosted activities and runs the frame their animations (a blinking cursor) asked for:
 * Compose's main dispatcher is shared by the whole test process, and a frame left pending would
 * hold every later test's recomposition.
 */
internal fun closeHostedScreens() {
    hosted.forEach { it.pause().stop().destroy() }
    hosted.clear()
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
}

/** The texts and field values that the activity's Compose content shows, after running the main looper. */
internal fun screenTexts(activity: Activity): List<String> {
    shadowOf(Looper.getMainLooper()).idle()
    return composeNodes(activity).flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() + listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }
}

/** Taps the nearest clickable node around the first one showing text, as a finger would. */
internal fun tapText(activity: Activity, text: String) {
    // a screen that is still recomposing (a label flipping back from "…ing") gets a few seconds
    var action: (() -> Boolean)? = null
    waitUntil(5_000) {
        var node = composeNodes(activity).firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        action = node?.config?.getOrNull(SemanticsActions.OnClick)?.action
        action != null
    }
    checkNotNull(action) { "nothing to tap shows '$text'" }.invoke()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Flips the switch that follows [label] on its settings row. */
internal fun tapSwitch(activity: Activity, label: String) {
    val nodes = composeNodes(activity)
    val at = nodes.indexOfFirst { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true }
    val switch = nodes.drop(at + 1).first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
    checkNotNull(switch.config.getOrNull(SemanticsActions.OnClick)?.action) { "no switch after '$label'" }.invoke()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Types into the text field labelled [label], as the keyboard would. */
internal fun typeInto(activity: Activity, label: String, text: String) {
    var node = composeNodes(activity).firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true }
    while (node != null && node.config.getOrNull(SemanticsActions.SetText) == null) node = node.parent
    checkNotNull(node?.config?.getOrNull(SemanticsActions.SetText)?.action) { "no field labelled '$label'" }.invoke(AnnotatedString(text))
    shadowOf(Looper.getMainLooper()).idle()
}

/** The Compose nodes of the activity and of every window over it, such as a dialog's. */
private fun composeNodes(activity: Activity): List<SemanticsNode> {
    shadowOf(Looper.getMainLooper()).idle()
    fun roots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }
    val windows = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
        .get(WindowManagerGlobal.getInstance()) as List<*>
    return (listOf(activity.window.decorView) + windows.filterIsInstance<View>().filter { it != activity.window.decorView })
        .flatMap(::roots).flatMap { root ->
            // lay out what state changes added (lazy list items), as a frame would; windows left over
            // from an earlier test's activity have nothing to give
            runCatching { root.measureAndLayoutForTest(); root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }
                .getOrDefault(emptyList())
        }
}
