/*
 * Connects JavaScript to Android background work: it starts and stops two foreground services,
 * passes message-poll and ntfy credentials to the long-running service, routes token storage
 * through TokenAuthority, asks for battery-optimization exemption and keeps one module-owned wake
 * lock. Credentials are written both to static fields on PhantomForegroundService and, with
 * commit(), to the "phantom_fg_prefs" SharedPreferences file. The keepalive and network-restored
 * callbacks are set on the service class before it starts and cleared before it stops, and they
 * become JS events. Most functions catch their exceptions and return false when there is no React
 * context or a call fails.
 */
package expo.modules.foregroundservice

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ExpoForegroundServiceModule : Module() {
    /**
     * Wake lock owned by this module instance and separate from the services. Only acquireWakeLock
     * creates it. releaseWakeLock and OnDestroy release it and drop the reference.
     */
    private var extraWakeLock: PowerManager.WakeLock? = null

    override fun definition() = ModuleDefinition {
        Name("ExpoForegroundService")

        // Both events are sent only from the callbacks that startService sets on
        // PhantomForegroundService.
        Events("onKeepAlive", "onNetworkRestored")

        Function("startService") {
            val context = appContext.reactContext ?: return@Function false
            try {
                // The callbacks are set before the start request so they are already in place when
                // the service runs. Each sendEvent is wrapped in its own try, so a failure to emit
                // is logged and does not reach whoever calls the callback.
                PhantomForegroundService.onKeepAlive = {
                    try {
                        sendEvent("onKeepAlive", mapOf("timestamp" to System.currentTimeMillis()))
                    } catch (e: Exception) {
                        Log.e("PhantomFG", "Failed to send keepalive event", e)
                    }
                }
                PhantomForegroundService.onNetworkRestored = {
                    try {
                        sendEvent("onNetworkRestored", mapOf("timestamp" to System.currentTimeMillis()))
                    } catch (e: Exception) {
                        Log.e("PhantomFG", "Failed to send networkRestored event", e)
                    }
                }
                val intent = Intent(context, PhantomForegroundService::class.java)
                // From API 26 (O), startForegroundService is the way to start a service that will
                // go to the foreground. Older versions only have startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
                // True means the start request reached the system without throwing. It does not
                // mean the service is running yet, which is what isRunning reports.
                true
            } catch (e: Exception) {
                Log.e("PhantomFG", "Failed to start service", e)
                false
            }
        }

        Function("stopService") {
            val context = appContext.reactContext ?: return@Function false
            try {
                // The callbacks are cleared before the stop request, so no further events are
                // routed to this module after stopService.
                PhantomForegroundService.onKeepAlive = null
                PhantomForegroundService.onNetworkRestored = null
                context.stopService(Intent(context, PhantomForegroundService::class.java))
                true
            } catch (_: Exception) {
                false
            }
        }

        Function("isRunning") {
            PhantomForegroundService.isRunning()
        }

        Function("startCallService") { isVideo: Boolean? ->
            val context = appContext.reactContext ?: return@Function false
            try {
                val intent = Intent(context, PhantomCallService::class.java)
                // isVideo is nullable, so both null and false put false in the extra. Only an
                // explicit true requests video.
                intent.putExtra(PhantomCallService.EXTRA_VIDEO, isVideo == true)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
                true
            } catch (e: Exception) {
                Log.e("PhantomFG", "Failed to start call service", e)
                false
            }
        }

        Function("stopCallService") {
            val context = appContext.reactContext ?: return@Function false
            try {
                context.stopService(Intent(context, PhantomCallService::class.java))
                true
            } catch (_: Exception) {
                false
            }
        }

        Function("isCallServiceRunning") {
            // Read as a property, while the foreground service above exposes isRunning() as a
            // function.
            PhantomCallService.isRunning
        }

        // The static fields are set first, so the service sees the new values even when there is
        // no context. For example, with reactContext null all four fields are updated, nothing is
        // persisted, and the call returns false.
        Function("setMessagePollCredentials") { serverUrl: String, authToken: String, userId: String, appMode: String ->
            try {
                PhantomForegroundService.pollServerUrl = serverUrl
                PhantomForegroundService.pollAuthToken = authToken
                PhantomForegroundService.pollUserId = userId
                PhantomForegroundService.pollAppMode = appMode
                val context = appContext.reactContext
                if (context != null) {
                    // commit() writes synchronously
                    context.getSharedPreferences("phantom_fg_prefs", Context.MODE_PRIVATE)
                        .edit()
                        .putString("poll_server_url", serverUrl)
                        .putString("poll_auth_token", authToken)
                        .putString("poll_user_id", userId)
                        .putString("poll_app_mode", appMode)
                        .commit()
                    // Logs the user id and app mode but not the auth token.
                    Log.d("PhantomFG", "Poll credentials set for user=$userId appMode=$appMode")
                    true
                } else {
                    false
                }
            } catch (e: Exception) {
                Log.e("PhantomFG", "Failed to set poll credentials", e)
                false
            }
        }

        // TokenAuthority surface: JS pushes tokens here and reads them back
        // via peekTokens / getValidAccessToken.
        Function("setTokens") { access: String, refresh: String ->
            try {
                // The context lookup sits inside the try, so a missing context and a failing
                // setTokens both return false.
                val context = appContext.reactContext ?: return@Function false
                TokenAuthority.setTokens(context, access, refresh)
                true
            } catch (e: Exception) {
                Log.e("PhantomFG", "setTokens failed", e)
                false
            }
        }

        Function("peekTokens") {
            // Without a context it still returns a map with the same keys, so JS always gets
            // access, refresh and expiryMs, here as null, null and 0.
            val context = appContext.reactContext ?: return@Function mapOf(
                "access" to null,
                "refresh" to null,
                "expiryMs" to 0L
            )
            val snap = TokenAuthority.peek(context)
            mapOf(
                "access" to snap.access,
                "refresh" to snap.refresh,
                "expiryMs" to snap.expiryMs
            )
        }

        // Resolves a promise with null when there is no context, otherwise with the result of
        // TokenAuthority.refreshNow. The second argument is passed as null.
        AsyncFunction("requestRefresh") { reason: String? ->
            val context = appContext.reactContext ?: return@AsyncFunction null
            TokenAuthority.refreshNow(context, null)
        }

        AsyncFunction("getValidAccessToken") { reason: String? ->
            val context = appContext.reactContext ?: return@AsyncFunction null
            // Same shape as requestRefresh. The promise resolves to null when there is no context.
            TokenAuthority.getValidAccessToken(context, null)
        }

        Function("clearTokens") {
            val context = appContext.reactContext ?: return@Function false
            try {
                TokenAuthority.clear(context)
                true
            } catch (e: Exception) {
                Log.e("PhantomFG", "clearTokens failed", e)
                false
            }
        }

        // Save refresh token to SharedPreferences
        Function("setRefreshToken") { newRefreshToken: String ->
            try {
                val context = appContext.reactContext ?: return@Function false
                // The same refresh token goes under two keys in one commit, so both readers see
                // the same value. clearMessagePollCredentials removes only poll_refresh_token
                // directly.
                context.getSharedPreferences("phantom_fg_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putString("poll_refresh_token", newRefreshToken)
                    .putString("ta_refresh_token", newRefreshToken)  // also update TokenAuthority prefs
                    .commit()
                true
            } catch (e: Exception) {
                Log.e("PhantomFG", "Failed to set refresh token", e)
                false
            }
        }

        // Ntfy SSE credentials used by the service's SSE connection
        Function("setNtfyCredentials") { topic: String, server: String, token: String ->
            try {
                // Same order as the poll credentials: static fields first, then prefs, then
                // restartSse. restartSse runs only when instance is non-null, so a stopped service
                // is not touched.
                PhantomForegroundService.ntfyTopic = topic
                PhantomForegroundService.ntfyServer = server
                PhantomForegroundService.ntfyToken = token
                val context = appContext.reactContext
                if (context != null) {
                    // commit() writes synchronously
                    context.getSharedPreferences("phantom_fg_prefs", Context.MODE_PRIVATE)
                        .edit()
                        .putString("ntfy_topic", topic)
                        .putString("ntfy_server", server)
                        .putString("ntfy_token", token)
                        .commit()
                    // If the service is running, restart the SSE loop so it picks up the new params
                    PhantomForegroundService.instance?.restartSse()
                    // Only the first eight characters of the topic are logged, and the token is
                    // never logged.
                    Log.d("PhantomFG", "Ntfy credentials set, topic=${topic.take(8)}... server=$server")
                    true
                } else {
                    false
                }
            } catch (e: Exception) {
                Log.e("PhantomFG", "Failed to set ntfy credentials", e)
                false
            }
        }

        Function("clearNtfyCredentials") {
            try {
                // The static fields are nulled even when there is no context. In that case the
                // function returns false and leaves both the prefs and the SSE loop as they are.
                PhantomForegroundService.ntfyTopic = null
                PhantomForegroundService.ntfyServer = null
                PhantomForegroundService.ntfyToken = null
                val context = appContext.reactContext ?: return@Function false
                context.getSharedPreferences("phantom_fg_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .remove("ntfy_topic")
                    .remove("ntfy_server")
                    .remove("ntfy_token")
                    .commit()
                // Tear down the live SSE loop too; clearing prefs alone would
                // leave it running.
                PhantomForegroundService.instance?.stopSse()
                Log.d("PhantomFG", "Ntfy credentials cleared, SSE loop stopped")
                true
            } catch (_: Exception) {
                false
            }
        }

        Function("clearMessagePollCredentials") {
            try {
                PhantomForegroundService.pollServerUrl = null
                PhantomForegroundService.pollAuthToken = null
                PhantomForegroundService.pollUserId = null
                PhantomForegroundService.pollAppMode = null
                val context = appContext.reactContext ?: return@Function false
                // TokenAuthority.clear runs before the prefs are removed. If it throws, the poll
                // keys stay in prefs and the function returns false, although the static fields
                // are already null.
                TokenAuthority.clear(context)
                context.getSharedPreferences("phantom_fg_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .remove("poll_server_url")
                    .remove("poll_auth_token")
                    .remove("poll_user_id")
                    .remove("poll_app_mode")
                    .remove("poll_refresh_token")
                    .commit()
                true
            } catch (_: Exception) {
                false
            }
        }

        Function("requestBatteryExemption") {
            val context = appContext.reactContext ?: return@Function false
            try {
                // A null or non-PowerManager service makes the safe cast yield null, which returns
                // false.
                val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return@Function false
                // If the app is already exempt it returns true without opening the system dialog.
                if (pm.isIgnoringBatteryOptimizations(context.packageName)) return@Function true
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = Uri.parse("package:${context.packageName}")
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from an
                    // application context, not from an Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                // True only means the settings dialog was launched. The user may still refuse, and
                // isBatteryExempt reports the real state.
                true
            } catch (e: Exception) {
                Log.e("PhantomFG", "Battery exemption request failed", e)
                false
            }
        }

        Function("isBatteryExempt") {
            val context = appContext.reactContext ?: return@Function false
            try {
                val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return@Function false
                pm.isIgnoringBatteryOptimizations(context.packageName)
            } catch (_: Exception) {
                false
            }
        }

        // Extra wake lock on demand
        Function("acquireWakeLock") {
            val context = appContext.reactContext ?: return@Function false
            try {
                // Idempotent: while the lock is held it returns true and does not create a second
                // lock.
                if (extraWakeLock?.isHeld == true) return@Function true
                val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
                    ?: return@Function false
                // The timeout is 24 * 60 * 60 * 1000 = 86,400,000 ms, so the lock releases itself
                // after 24 hours. After that, isHeld is false and the next call replaces the
                // reference with a new lock.
                extraWakeLock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "PhantomSuite:ExtraWakeLock"
                ).apply { acquire(24 * 60 * 60 * 1000L) }
                true
            } catch (_: Exception) {
                false
            }
        }

        Function("releaseWakeLock") {
            try {
                // The isHeld check avoids calling release on a lock that has already timed out,
                // which would throw. The reference is cleared either way.
                if (extraWakeLock?.isHeld == true) extraWakeLock?.release()
                extraWakeLock = null
                true
            } catch (_: Exception) {
                false
            }
        }

        // Releases the lock when the module is destroyed so it is not held until the 24-hour
        // timeout. The reference is nulled outside the try, so it is dropped even if release
        // throws.
        OnDestroy {
            try {
                if (extraWakeLock?.isHeld == true) extraWakeLock?.release()
            } catch (_: Exception) { }
            extraWakeLock = null
        }
    }
}
