/*
 * Runs a foreground service that keeps the process alive while it listens for messages. Each start
 * posts the ongoing notification and enters the foreground; only the first start of an instance
 * takes a partial wake lock, schedules a keep-alive tick on the main looper every 10 s, listens
 * for the default network coming back, and opens the ntfy SSE stream on a daemon thread. The
 * stream thread turns each "message" event into a notification on its own channel. Credentials and
 * callbacks live in the companion, so they outlive the instance and are refilled from shared
 * preferences in onCreate. onDestroy undoes each of these steps.
 */
package expo.modules.foregroundservice

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * PhantomForegroundService — Foreground Service che tiene vivo il processo.
 *
 * • Notifica ongoing sul canale "phantom_fg", con WakeLock PARTIAL proprio.
 * • Chiama onKeepAlive a intervallo fisso e onNetworkRestored quando la rete torna.
 * • Tiene aperto lo stream SSE di ntfy e mostra ogni messaggio come notifica.
 */
class PhantomForegroundService : Service() {

    /**
     * Process-wide state. The module writes the credentials and the callbacks; TokenAuthority mirrors the
     * access token here.
     */
    companion object {
        const val TAG = "PhantomFG"
        const val CHANNEL_ID = "phantom_fg"
        const val MESSAGES_CHANNEL_ID = "phantom_messages"
        /**
         * Id of the ongoing notification. Message notifications take ids from the next number up,
         * so the first message shown is 9999.
         */
        const val NOTIFICATION_ID = 9998
        const val KEEP_ALIVE_INTERVAL_MS = 10_000L
        const val SSE_RETRY_MS = 3_000L
        private const val PREFS = "phantom_fg_prefs"

        /**
         * Both callbacks are read each time they fire, so they can be set or replaced while the
         * service runs; while one is null, its tick or network return passes without a call.
         */
        var onKeepAlive: (() -> Unit)? = null
        var onNetworkRestored: (() -> Unit)? = null

        /**
         * Set in onCreate and cleared in onDestroy, so isRunning reports whether an instance
         * exists at this moment.
         */
        var instance: PhantomForegroundService? = null
            private set

        /**
         * restoreCredentials fills these four as a group, and only when pollServerUrl is null; the
         * three ntfy fields below are filled the same way, keyed on ntfyTopic.
         */
        var pollServerUrl: String? = null
        var pollAuthToken: String? = null
        var pollUserId: String? = null
        var pollAppMode: String? = null

        var ntfyTopic: String? = null
        var ntfyServer: String? = null
        var ntfyToken: String? = null

        fun isRunning() = instance != null
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * The tick reposts itself after each call, so it repeats every KEEP_ALIVE_INTERVAL_MS until
     * onDestroy removes it. The first post is delayed too, so no keep-alive call happens at start.
     */
    private val keepAliveTick = object : Runnable {
        override fun run() {
            onKeepAlive?.invoke()
            handler.postDelayed(this, KEEP_ALIVE_INTERVAL_MS)
        }
    }
    private var wakeLock: PowerManager.WakeLock? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Each message takes a new id, so earlier message notifications stay posted instead of being
     * replaced (9999, then 10000, and so on).
     */
    private val messageIds = AtomicInteger(NOTIFICATION_ID + 1)

    /**
     * Both fields are written on the calling thread by restartSse and stopSse and read by the
     * stream thread, so each side sees the other's latest value.
     */
    @Volatile private var sseThread: Thread? = null
    @Volatile private var sseConnection: HttpURLConnection? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        // This must come before onStartCommand: a service recreated by the system after
        // START_STICKY opens its stream from these restored values.
        restoreCredentials()
        createNotificationChannels()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Started with startForegroundService: startForeground must come at once, on every start.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Connessione attiva")
            .setContentText("In ascolto di nuovi messaggi")
            .setSmallIcon(applicationInfo.icon)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setSilent(true)
            .setShowWhen(false)
            .build()
        // From API 34 a foreground service must pass its type here, and that type must match what
        // the manifest declares.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // A repeated start only refreshes the notification.
        if (wakeLock == null) {
            // The lock is acquired with no timeout, so it stays held until onDestroy releases it.
            wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PhantomSuite:ForegroundWakeLock")
                .also { it.acquire() }
            handler.postDelayed(keepAliveTick, KEEP_ALIVE_INTERVAL_MS)
            registerNetworkCallback()
            restartSse()
        }
        // START_STICKY lets the system recreate the service after the process is killed; it may
        // then pass a null intent, which this method never reads.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // The tick is removed first, so no keep-alive callback fires while the rest is torn down.
        handler.removeCallbacks(keepAliveTick)
        stopSse()
        networkCallback?.let {
            try {
                getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(it)
            } catch (_: Exception) {}
        }
        networkCallback = null
        // WakeLock.release throws if the lock is not held, hence the isHeld check.
        if (wakeLock?.isHeld == true) wakeLock?.release()
        wakeLock = null
        instance = null
        Log.d(TAG, "Foreground service destroyed")
        super.onDestroy()
    }

    /** After a restart in a new process the fields are empty: the module's prefs fill them in. */
    private fun restoreCredentials() {
        // This must be the same file name that the module writes to; the tests read
        // "phantom_fg_prefs".
        val p = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Values already set in this process win over the stored ones, because this block runs
        // only when the field is empty.
        if (pollServerUrl == null) {
            pollServerUrl = p.getString("poll_server_url", null)
            pollAuthToken = p.getString("poll_auth_token", null)
            pollUserId = p.getString("poll_user_id", null)
            pollAppMode = p.getString("poll_app_mode", null)
        }
        if (ntfyTopic == null) {
            ntfyTopic = p.getString("ntfy_topic", null)
            ntfyServer = p.getString("ntfy_server", null)
            ntfyToken = p.getString("ntfy_token", null)
        }
    }

    // ── Rete ─────────────────────────────────────────────────────────────────

    private fun registerNetworkCallback() {
        val callback = object : ConnectivityManager.NetworkCallback() {
            // onAvailable also comes right after registering: only a return after a loss counts.
            private var lost = false

            override fun onLost(network: Network) {
                lost = true
            }

            override fun onAvailable(network: Network) {
                // Trace: registering gives onAvailable with lost false, so it is ignored; onLost
                // sets lost; the next onAvailable clears lost and fires once. A second onAvailable
                // without a loss does nothing.
                if (!lost) return
                lost = false
                Log.d(TAG, "Network restored")
                onNetworkRestored?.invoke()
                // This drops whatever connection was open on the lost network and dials again.
                // With no ntfy topic or server, it only stops the stream.
                restartSse()
            }
        }
        try {
            getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(callback)
            // The callback is stored only when registration succeeded, so onDestroy unregisters
            // only a callback that was registered.
            networkCallback = callback
        } catch (e: Exception) {
            Log.e(TAG, "registerDefaultNetworkCallback failed", e)
        }
    }

    // ── SSE ntfy ─────────────────────────────────────────────────────────────

    /** Closes the current stream and opens a new one with the current credentials, if there are any. */
    fun restartSse() {
        // Stopping first keeps at most one stream current: the old loop sees it is no longer
        // sseThread and ends.
        stopSse()
        // With no topic or server this returns after stopping, so a restart after the credentials
        // are cleared leaves no stream.
        val topic = ntfyTopic ?: return
        val server = ntfyServer ?: return
        val token = ntfyToken
        // Assigned before it starts: the loop runs only while it is the current one.
        val t = thread(start = false, name = "PhantomSSE", isDaemon = true) { sseLoop(topic, server, token) }
        sseThread = t
        t.start()
    }

    fun stopSse() {
        // sseThread is cleared before the disconnect and interrupt. The loop, woken by either,
        // then finds it is no longer current, exits and logs nothing.
        val t = sseThread
        sseThread = null
        sseConnection?.disconnect()
        t?.interrupt()
    }

    private fun sseLoop(topic: String, server: String, token: String?) {
        val me = Thread.currentThread()
        while (sseThread === me) {
            try {
                val conn = URL("${server.trimEnd('/')}/$topic/sse").openConnection() as HttpURLConnection
                // The connection is published before the check on the next line. If stopSse ran
                // before this assignment, its disconnect missed this connection, but the check
                // catches that and exits.
                sseConnection = conn
                if (sseThread !== me) break
                if (!token.isNullOrEmpty()) conn.setRequestProperty("Authorization", "Bearer $token")
                // Only the connect has a timeout: readLine then blocks until data arrives, the
                // server closes, or stopSse disconnects.
                conn.connectTimeout = 10_000
                val code = conn.responseCode
                // Any other code, such as 403 for a wrong token, is logged and retried every
                // SSE_RETRY_MS for as long as this thread is current.
                if (code == 200) {
                    BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { reader ->
                        while (sseThread === me) {
                            // A null line means the server closed the stream: the loop
                            // disconnects, waits SSE_RETRY_MS and reconnects.
                            val line = reader.readLine() ?: break
                            // Only SSE data lines carry payloads; for "data: {...}", dropping five
                            // characters and trimming leaves "{...}".
                            if (line.startsWith("data:")) onSseData(line.substring(5).trim())
                        }
                    }
                } else {
                    Log.w(TAG, "SSE: HTTP $code")
                }
                conn.disconnect()
            } catch (e: Exception) {
                // A disconnect from stopSse makes the blocked read throw, so errors are logged
                // only while this thread is still current.
                if (sseThread === me) Log.w(TAG, "SSE: connection failed", e)
            }
            try {
                // An interrupt from stopSse ends the wait early, and the loop condition then ends
                // the thread.
                if (sseThread === me) Thread.sleep(SSE_RETRY_MS)
            } catch (_: InterruptedException) {}
        }
    }

    private fun onSseData(data: String) {
        // A payload that is not JSON is dropped without a log.
        val json = try { JSONObject(data) } catch (_: Exception) { return }
        // Stream events other than "message" are skipped; optString gives "" when "event" is
        // missing.
        if (json.optString("event") != "message") return
        // A missing or empty title becomes "Nuovo messaggio". A missing message gives empty text.
        val notification = NotificationCompat.Builder(this, MESSAGES_CHANNEL_ID)
            .setContentTitle(json.optString("title").ifEmpty { "Nuovo messaggio" })
            .setContentText(json.optString("message"))
            .setSmallIcon(applicationInfo.icon)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        getSystemService(NotificationManager::class.java)?.notify(messageIds.getAndIncrement(), notification)
    }

    private fun createNotificationChannels() {
        // Channels exist only from API 26; below that, the channel ids given to the builders are
        // unused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java) ?: return
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Connessione attiva", NotificationManager.IMPORTANCE_LOW).apply {
                    setShowBadge(false)
                    // A null sound makes the ongoing channel silent, in line with setSilent on its
                    // notification.
                    setSound(null, null)
                }
            )
            manager.createNotificationChannel(
                NotificationChannel(MESSAGES_CHANNEL_ID, "Messaggi", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
    }
}
