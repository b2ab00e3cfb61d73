/*
 * Keeps the process and CPU alive during an active call by running as a foreground service with a
 * silent, ongoing call notification and a partial wake lock. onCreate registers the notification
 * channel before onStartCommand posts the notification through startForeground. The companion
 * flags are set only after startForeground succeeds and are reset in onDestroy. A repeated start
 * with the same media type changes nothing, while a switch between audio and video reposts the
 * notification with the new service type and replaces the wake lock.
 */
package expo.modules.foregroundservice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * 👻 PhantomCallService — Foreground Service dedicato alla chiamata in corso.
 *
 * • Usa il canale "phantom_call".
 * • Mantiene vivo il processo durante la chiamata anche quando l'app è
 *   in background / schermo bloccato.
 * • Acquisisce un WakeLock PARTIAL per mantenere la CPU attiva.
 * • Importanza LOW → notifica silenziosa, senza suono né vibrazione.
 */
class PhantomCallService : Service() {

    /**
     * The flags are process-wide so other code can read the call state, but only the service can
     * change them.
     */
    companion object {
        const val TAG = "PhantomCallFG"
        const val CHANNEL_ID = "phantom_call"
        /**
         * A fixed ID makes each startForeground call replace the same notification instead of
         * adding another.
         */
        const val NOTIFICATION_ID = 9997
        const val EXTRA_VIDEO = "phantom_call_video"

        // Stato centralizzato della chiamata attiva.
        var isRunning = false
            private set
        var isVideo = false
            private set
    }

    /**
     * Null whenever no lock is held; releaseCallWakeLock always clears it.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        createCallNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as on a sticky restart, or a missing extra counts as an audio call.
        val video = intent?.getBooleanExtra(EXTRA_VIDEO, false) == true

        // Idempotenza: se già in esecuzione con lo stesso tipo media, no-op.
        if (isRunning && video == isVideo) {
            Log.d(TAG, "onStartCommand: already running (video=$isVideo), no-op")
            // START_STICKY asks the system to recreate the service if it is killed during the
            // call.
            return START_STICKY
        }

        val notification = buildNotification(video)

        try {
            // On API 34+ the type must match the media in use, so a video call passes the camera
            // bit together with the microphone bit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // API 34+ richiede il tipo esplicito
                val type = if (video) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                } else {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                }
                startForeground(NOTIFICATION_ID, notification, type)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (e: Exception) {
            // If startForeground throws, the service stops itself and is not recreated, and the
            // flags keep their previous values.
            Log.e(TAG, "startForeground failed", e)
            stopSelf()
            return START_NOT_STICKY
        }

        // Acquisisce WakeLock per mantenere la CPU attiva durante la chiamata
        releaseCallWakeLock() // a switch between audio and video replaces the lock
        // A failed acquisition is only logged, so the service keeps running without a lock.
        acquireCallWakeLock()

        // The flags are set only after foreground promotion succeeded, so the idempotence check
        // never sees a half-started service.
        isRunning = true
        isVideo   = video
        Log.d(TAG, "Call service started (video=$video)")
        return START_STICKY
    }

    /**
     * Binding is not supported, so the service is controlled only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Resetting the flags here lets a later start go through instead of being taken for a
        // duplicate.
        releaseCallWakeLock()
        isRunning = false
        isVideo   = false
        Log.d(TAG, "Call service destroyed")
        super.onDestroy()
    }

    // ── WakeLock ─────────────────────────────────────────────────────────────

    private fun acquireCallWakeLock() {
        try {
            // The safe cast yields null instead of throwing, and then no lock is created.
            val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager
            // PARTIAL_WAKE_LOCK: mantiene la CPU attiva, lo schermo può spegnersi.
            wakeLock = pm?.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "PhantomSuite:CallWakeLock"
            )?.also { it.acquire(2 * 60 * 60 * 1000L) } // max 2 ore
        } catch (e: Exception) {
            Log.e(TAG, "acquireCallWakeLock failed", e)
        }
    }

    private fun releaseCallWakeLock() {
        try {
            // The isHeld check skips a lock whose two-hour timeout has already expired, since
            // releasing an unheld lock throws.
            if (wakeLock?.isHeld == true) wakeLock?.release()
        } catch (_: Exception) {}
        // Cleared even if release threw, so the next acquire always starts fresh.
        wakeLock = null
    }

    // ── Notifica ─────────────────────────────────────────────────────────────

    private fun createCallNotificationChannel() {
        // Channels exist only from API 26; older versions rely on the builder's priority and
        // silent flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Chiamata in corso",
                NotificationManager.IMPORTANCE_LOW // LOW = no suono/vibrazione
            ).apply {
                description = "Mantiene attiva la chiamata cifrata"
                setShowBadge(false)
                enableVibration(false)
                setSound(null, null)
            }
            getSystemService(NotificationManager::class.java)
                ?.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(video: Boolean = false): Notification {
        val title = if (video) "Videochiamata in corso" else "Chiamata in corso"
        val iconRes = try {
            applicationInfo.icon
        } catch (_: Exception) {
            android.R.drawable.ic_dialog_info
        }

        // Tap notifica → apre l'app
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        // Without a launch intent the notification has no tap action.
        val pendingIntent = launchIntent?.let {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds for
            // audio and video.
            PendingIntent.getActivity(
                this, 0, it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        // Ongoing keeps the notification from being swiped away while the service is in the
        // foreground.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText("Tocca per tornare alla chiamata")
            .setSmallIcon(iconRes)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setSilent(true)
            .setShowWhen(false)
            .setCategory(NotificationCompat.CATEGORY_CALL)

        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent)
        }

        return builder.build()
    }
}
