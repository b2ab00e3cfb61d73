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
 * The example host: it does Expo's and Android's part and no more. It creates the three modules as Expo
 * would, runs the calls in the file named by -Dcalls, one a line, and prints each result, each event sent to
 * JavaScript, each service started or stopped, each activity opened, each wake lock taken or released and
 * each notification posted.
 *
 *   Module.function arg...   arguments split on white space; null, true and false are taken as such
 *   @sleep MS                time passes: the main looper and the background threads run
 *   @network off|on          the default network is lost, or comes back
 *   # ...                    a comment
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    private val app = RuntimeEnvironment.getApplication()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private val notifications = mutableMapOf<Int, String>()
    private val wakeLocks = mutableMapOf<PowerManager.WakeLock, Boolean>()
    private var startId = 0

    @Test
    fun run() {
        val modules = listOf(ExpoForegroundServiceModule(), InstalledAppsModule(), ExpoProximityModule()).associate {
            it.appContext = AppContext(app) { name, body -> println("  event $name $body") }
            val definition = it.definition()
            definition.name to definition
        }
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val words = line.split(Regex("\\s+"))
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
                    val result = try {
                        modules.getValue(module).call(function, args)
                    } catch (e: Throwable) {
                        "error: $e"
                    }
                    println("  = $result")
                }
            }
            shadowOf(Looper.getMainLooper()).idle()
            report()
        }
        println("> end")
        modules.values.forEach { it.destroy() }
        services.values.forEach { it.destroy() }
        report()
    }

    /** Does what Android does with the requests since the last report, and prints what changed. */
    private fun report() {
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            println("  android: start ${intent.component!!.shortClassName}")
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(intent.component!!.className) {
                Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            println("  android: stop ${intent.component!!.shortClassName}")
            services.remove(intent.component!!.className)?.destroy()
        }
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            println("  android: activity ${intent.action} ${intent.data}")
        }
        ShadowPowerManager.getLatestWakeLock()?.let { wakeLocks.putIfAbsent(it, false) }
        for ((lock, held) in wakeLocks) {
            if (lock.isHeld == held) continue
            wakeLocks[lock] = lock.isHeld
            println("  wake lock ${shadowOf(lock).tag}: ${if (lock.isHeld) "held" else "released"}")
        }
        val active = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.associateBy { it.id }
        for ((id, posted) in active) {
            val extras = posted.notification.extras
            val text = "${extras.getCharSequence("android.title")}: ${extras.getCharSequence("android.text")}"
            if (notifications.put(id, text) != text) println("  notification $id ${text}")
        }
        (notifications.keys - active.keys).forEach { println("  notification $it removed"); notifications.remove(it) }
    }
}
