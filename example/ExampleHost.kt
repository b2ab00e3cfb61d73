package com.vellenor.chat.example

import android.app.NotificationManager
import android.app.Service
import android.net.ConnectivityManager
import android.os.Looper
import android.os.PowerManager
import expo.modules.foregroundservice.ExpoForegroundServiceModule
import expo.modules.installedapps.InstalledAppsModule
import expo.modules.kotlin.modules.AppContext
import expo.modules.proximity.ExpoProximityModule
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager

/**
 * The example: runs the calls in the file named by -Dcalls through [Host], one a line.
 *
 *   Module.function arg...   arguments split on white space; null, true and false are taken as such
 *   @sleep MS                time passes: the main looper and the background threads run
 *   @network off|on          the default network is lost, or comes back
 *   # ...                    a comment
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val host = Host()
        File(System.getProperty("calls")).forEachLine { host.run(it) }
        host.destroy()
    }
}

/**
 * Does Expo's and Android's part and no more. It creates the three modules as Expo would, with the
 * Robolectric application as their reactContext, and prints each result, each event sent to JavaScript,
 * each service started or stopped, each activity opened, each wake lock taken or released and each
 * notification posted.
 */
class Host(private val out: (String) -> Unit = ::println) {
    val app = RuntimeEnvironment.getApplication()
    private val modules = listOf(ExpoForegroundServiceModule(), InstalledAppsModule(), ExpoProximityModule()).associate {
        it.appContext = AppContext(app) { name, body -> out("  event $name $body") }
        val definition = it.definition()
        definition.name to definition
    }
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    private val network = connectivity.activeNetwork!!
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private val notifications = mutableMapOf<Int, String>()
    private val wakeLocks = mutableMapOf<PowerManager.WakeLock, Boolean>()
    private var startId = 0

    /** Runs one line of a calls file and gives back the call's result (null for the other lines). */
    fun run(raw: String): Any? {
        val line = raw.trim()
        if (line.isEmpty() || line.startsWith("#")) return null
        out("> $line")
        val words = line.split(Regex("\\s+"))
        var result: Any? = null
        when (words[0]) {
            "@sleep" -> repeat(words[1].toInt() / 100) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(100)
                report()
            }
            "@network" -> shadowOf(connectivity).networkCallbacks.toList().forEach {
                if (words[1] == "off") it.onLost(network) else it.onAvailable(network)
            }
            else -> {
                val (module, function) = words[0].split(".", limit = 2)
                val args = words.drop(1).map { mapOf("null" to null, "true" to true, "false" to false).getOrDefault(it, it) }
                result = try {
                    modules.getValue(module).call(function, args)
                } catch (e: Throwable) {
                    "error: $e"
                }
                out("  = $result")
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
        report()
        return result
    }

    /** Tears the modules down (OnDestroy) and stops the services still running. */
    fun destroy() {
        out("> end")
        modules.values.forEach { it.destroy() }
        services.values.forEach { it.destroy() }
        services.clear()
        report()
    }

    /** Does what Android does with the requests since the last report, and prints what changed. */
    fun report() {
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            out("  android: start ${intent.component!!.shortClassName}")
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(intent.component!!.className) {
                Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            out("  android: stop ${intent.component!!.shortClassName}")
            services.remove(intent.component!!.className)?.destroy()
        }
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            out("  android: activity ${intent.action} ${intent.data}")
        }
        ShadowPowerManager.getLatestWakeLock()?.let { wakeLocks.putIfAbsent(it, false) }
        for ((lock, held) in wakeLocks) {
            if (lock.isHeld == held) continue
            wakeLocks[lock] = lock.isHeld
            out("  wake lock ${shadowOf(lock).tag}: ${if (lock.isHeld) "held" else "released"}")
        }
        val active = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.associateBy { it.id }
        for ((id, posted) in active) {
            val extras = posted.notification.extras
            val text = "${extras.getCharSequence("android.title")}: ${extras.getCharSequence("android.text")}"
            if (notifications.put(id, text) != text) out("  notification $id $text")
        }
        (notifications.keys - active.keys).forEach { out("  notification $it removed"); notifications.remove(it) }
    }
}
