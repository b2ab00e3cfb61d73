/*
 * Robolectric tests drive the ExpoForegroundService module through Host, one calls-file line per
 * call, and assert on the exact lines Host prints for events, notifications, wake locks, services
 * and activities. Servers are python scripts from stubs/ on free loopback ports; tests count the
 * request lines they log and publish messages to them. Effects that happen on the SSE thread are
 * polled for with await, while main-looper timers are advanced with tick. tearDown destroys the
 * host and empties the service's companion fields, as a new process would find them.
 */
package expo.modules.foregroundservice

import android.content.Context
import android.os.Looper
import android.os.PowerManager
import android.util.Base64
import com.vellenor.chat.example.Host
import java.io.Closeable
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExpoForegroundServiceModuleTest {
    /**
     * Every line Host prints lands here. Assertions compare whole strings in Host's format, e.g. "
     * notification 9998 Connessione attiva: In ascolto di nuovi messaggi".
     */
    private val lines = mutableListOf<String>()
    private val host = Host { lines += it }
    /**
     * This is the file the service restores its credentials from.
     */
    private val prefs = host.app.getSharedPreferences("phantom_fg_prefs", Context.MODE_PRIVATE)

    @After
    fun tearDown() {
        // Destroying first stops any running service, so its onDestroy clears instance before the
        // fields below are reset.
        host.destroy()
        // A new process starts with these empty.
        PhantomForegroundService.pollServerUrl = null
        PhantomForegroundService.pollAuthToken = null
        PhantomForegroundService.pollUserId = null
        PhantomForegroundService.pollAppMode = null
        PhantomForegroundService.ntfyTopic = null
        PhantomForegroundService.ntfyServer = null
        PhantomForegroundService.ntfyToken = null
    }

    private fun call(line: String) = host.run("ExpoForegroundService.$line")

    private fun count(prefix: String) = lines.count { it.startsWith(prefix) }

    /**
     * Only the main looper's virtual clock moves here, with no real wait. That is enough for the
     * keep-alive handler, but not for the SSE thread.
     */
    private fun tick(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        host.report()
    }

    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            host.run("@sleep 100")
        }
    }

    /**
     * Builds an unsigned token in base64url with no padding, the JWT encoding, whose payload holds
     * only exp in seconds. For exp 1_700_000_000, peekTokens reports expiryMs 1_700_000_000_000.
     */
    private fun jwt(exp: Long): String {
        val encode = { s: String -> Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }
        return encode("{\"alg\":\"none\"}") + "." + encode("{\"exp\":$exp}") + ".sig"
    }

    /** One of the stub servers in stubs/, on a free loopback port; its request log is kept in target/. */
    private class StubServer(script: String, vararg args: String) : Closeable {
        /**
         * Binding port 0 yields a free port number; the socket is closed so the script can bind
         * the same number.
         */
        private val port = ServerSocket(0).use { it.localPort }
        /**
         * Output and errors go to this file, and requests() counts its lines. The assertions match
         * request lines such as "GET /t1/sse HTTP/1.1\" 200".
         */
        private val log = File("target/$script.$port.log")
        private val process = ProcessBuilder("python3", "stubs/$script", "$port", *args)
            .redirectErrorStream(true).redirectOutput(log).start()
        val url = "http://127.0.0.1:$port"

        init {
            val deadline = System.currentTimeMillis() + 10_000
            // Waits until the port accepts a connection, up to 10 s; otherwise check throws
            // IllegalStateException.
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                check(System.currentTimeMillis() < deadline) { "$script did not start" }
                Thread.sleep(50)
            }
        }

        fun requests(what: String) = log.readLines().count { what in it }

        /**
         * Publishes the way ntfy takes messages: a POST to the topic path, with the title in the
         * Title header and the message as the body.
         */
        fun publish(topic: String, title: String, message: String) {
            val conn = URL("$url/$topic").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Title", title)
            conn.outputStream.use { it.write(message.toByteArray()) }
            check(conn.responseCode == 200)
            conn.disconnect()
        }

        override fun close() {
            process.destroy()
        }
    }

    @Test
    fun keepAliveServiceRunsInTheForegroundAndSendsEventsUntilStopped() {
        assertEquals(true, call("startService"))
        assertEquals(true, call("isRunning"))
        assertTrue("  notification 9998 Connessione attiva: In ascolto di nuovi messaggi" in lines)
        assertTrue("  wake lock PhantomSuite:ForegroundWakeLock: held" in lines)
        // Exactly one interval passes, and the first tick is delayed by one interval, so exactly
        // one keep-alive event is expected.
        tick(PhantomForegroundService.KEEP_ALIVE_INTERVAL_MS)
        assertEquals(1, count("  event onKeepAlive {timestamp="))

        assertEquals(true, call("stopService"))
        assertEquals(false, call("isRunning"))
        assertTrue("  wake lock PhantomSuite:ForegroundWakeLock: released" in lines)
        // Three more intervals bring no further event, because onDestroy removed the tick.
        tick(3 * PhantomForegroundService.KEEP_ALIVE_INTERVAL_MS)
        assertEquals(1, count("  event onKeepAlive"))
    }

    @Test
    fun regainedNetworkSendsAnEventAndReopensTheStream() {
        StubServer("ntfy_server.py", "tok").use { ntfy ->
            call("startService")
            call("setNtfyCredentials t1 ${ntfy.url} tok")
            // The first stream must be open before the network is toggled, or the second 200 below
            // could come from the first connection.
            await("the stream") { ntfy.requests("GET /t1/sse HTTP/1.1\" 200") == 1 }
            // The network that is there when the listener registers is no return.
            host.run("@network on")
            assertEquals(0, count("  event onNetworkRestored"))

            host.run("@network off")
            host.run("@network on")
            // Off then on is a loss followed by a return, so exactly one event fires and
            // restartSse opens a second stream.
            assertEquals(1, count("  event onNetworkRestored {timestamp="))
            await("the reconnection") { ntfy.requests("GET /t1/sse HTTP/1.1\" 200") == 2 }
            ntfy.publish("t1", "After", "reconnected")
            // The first message of this service instance takes id NOTIFICATION_ID + 1.
            await("the message") { "  notification 9999 After: reconnected" in lines }
        }
    }

    @Test
    fun callServiceRunsInTheForegroundWithItsWakeLock() {
        assertEquals(true, call("startCallService true"))
        assertEquals(true, call("isCallServiceRunning"))
        assertTrue("  notification 9997 Videochiamata in corso: Tocca per tornare alla chiamata" in lines)
        assertTrue("  wake lock PhantomSuite:CallWakeLock: held" in lines)

        assertEquals(true, call("stopCallService"))
        assertEquals(false, call("isCallServiceRunning"))
        assertTrue("  wake lock PhantomSuite:CallWakeLock: released" in lines)
        assertTrue("  notification 9997 removed" in lines)
    }

    @Test
    fun callSwitchedFromAudioToVideoKeepsOneWakeLock() {
        call("startCallService null")
        // A null argument gives the audio title; the second start below updates the same id 9997
        // to the video title.
        assertTrue("  notification 9997 Chiamata in corso: Tocca per tornare alla chiamata" in lines)
        call("startCallService true")
        assertTrue("  notification 9997 Videochiamata in corso: Tocca per tornare alla chiamata" in lines)
        call("stopCallService")
        // Equal counts mean that switching to video leaves no extra call wake lock held once the
        // call stops.
        assertEquals(count("  wake lock PhantomSuite:CallWakeLock: held"), count("  wake lock PhantomSuite:CallWakeLock: released"))
    }

    @Test
    fun pollCredentialsAreKeptRestoredByTheServiceAndCleared() {
        assertEquals(true, call("setMessagePollCredentials http://chat.test tok u1 full"))
        assertEquals("http://chat.test", prefs.getString("poll_server_url", null))
        // The process is gone: the service takes them back from the prefs when it starts.
        tearDown()
        call("startService")
        assertEquals("http://chat.test", PhantomForegroundService.pollServerUrl)
        assertEquals("tok", PhantomForegroundService.pollAuthToken)
        assertEquals("u1", PhantomForegroundService.pollUserId)
        assertEquals("full", PhantomForegroundService.pollAppMode)

        call("setTokens ${jwt(1_700_000_000)} r1")
        assertEquals(true, call("clearMessagePollCredentials"))
        assertNull(PhantomForegroundService.pollServerUrl)
        assertNull(prefs.getString("poll_server_url", null))
        // Clearing the poll credentials also clears the token pair; expiryMs 0 is what peekTokens
        // gives with no access token.
        assertEquals(mapOf("access" to null, "refresh" to null, "expiryMs" to 0L), call("peekTokens"))
    }

    @Test
    fun tokensAreStoredAndPeekedWithTheExpiryOfTheAccessToken() {
        val access = jwt(1_700_000_000)
        assertEquals(true, call("setTokens $access r1"))
        // The exp in seconds becomes milliseconds: 1_700_000_000 × 1000.
        assertEquals(mapOf("access" to access, "refresh" to "r1", "expiryMs" to 1_700_000_000_000L), call("peekTokens"))
        assertEquals(access, PhantomForegroundService.pollAuthToken)
        assertEquals(true, call("setRefreshToken r2"))
        assertEquals("r2", (call("peekTokens") as Map<*, *>)["refresh"])
        assertEquals(true, call("clearTokens"))
        assertEquals(mapOf("access" to null, "refresh" to null, "expiryMs" to 0L), call("peekTokens"))
        assertNull(PhantomForegroundService.pollAuthToken)

        // Without a readable exp the token is taken to last 15 minutes.
        call("setTokens opaque r1")
        val expiry = (call("peekTokens") as Map<*, *>)["expiryMs"] as Long
        // The window allows for time spent between setTokens and peekTokens.
        assertTrue(expiry - System.currentTimeMillis() in 14 * 60_000L..15 * 60_000L)
    }

    @Test
    fun expiredTokenIsRotatedThroughTheChatServerOnceWithin30Seconds() {
        StubServer("chat_server.py", "r1").use { chat ->
            call("setMessagePollCredentials ${chat.url} old u1 full")
            // exp 1_700_000_000 is long past, so the next getValidAccessToken must refresh through
            // the chat server.
            call("setTokens ${jwt(1_700_000_000)} r1")
            val fresh = call("getValidAccessToken resume") as String
            val snapshot = call("peekTokens") as Map<*, *>
            assertEquals(fresh, snapshot["access"])
            assertNotEquals("r1", snapshot["refresh"])
            assertTrue(snapshot["expiryMs"] as Long > System.currentTimeMillis() + 60_000)
            // Not near its expiry: no request. Forced within 30 s: coalesced.
            assertEquals(fresh, call("getValidAccessToken resume"))
            assertEquals(fresh, call("requestRefresh manual"))
            // One POST across all three calls shows the later two were served without a new
            // request.
            assertEquals(1, chat.requests("POST /api/token/refresh"))
        }
    }

    @Test
    fun refusedRefreshTokenClearsThePair() {
        StubServer("chat_server.py", "r1").use { chat ->
            call("setMessagePollCredentials ${chat.url} old u1 full")
            // The chat stub accepts only the refresh token it was started with ("r1"), so
            // "unknown" gets a 401.
            call("setTokens ${jwt(1_700_000_000)} unknown")
            assertNull(call("requestRefresh manual"))
            assertEquals(1, chat.requests("POST /api/token/refresh HTTP/1.1\" 401"))
            assertEquals(mapOf("access" to null, "refresh" to null, "expiryMs" to 0L), call("peekTokens"))
        }
    }

    @Test
    fun unreachableChatServerKeepsTheTokens() {
        // The port is bound and released at once, so the connection should be refused there,
        // unlike the 401 case above.
        val closedPort = ServerSocket(0).use { it.localPort }
        call("setMessagePollCredentials http://127.0.0.1:$closedPort old u1 full")
        call("setTokens ${jwt(1_700_000_000)} r1")
        assertNull(call("getValidAccessToken resume"))
        // A failed request keeps the old pair, so a later attempt can still refresh.
        assertEquals("r1", (call("peekTokens") as Map<*, *>)["refresh"])
    }

    @Test
    fun ntfyMessagesShowAsNotificationsUntilTheCredentialsAreCleared() {
        StubServer("ntfy_server.py", "tok").use { ntfy ->
            call("startService")
            call("setNtfyCredentials t1 ${ntfy.url} tok")
            assertEquals("t1", prefs.getString("ntfy_topic", null))
            await("the stream") { ntfy.requests("GET /t1/sse") == 1 }
            ntfy.publish("t1", "Anna", "ciao")
            ntfy.publish("t1", "Bruno", "ci sei?")
            // Waiting for the second message and then checking the first shows both arrived with
            // ids in publish order.
            await("the messages") { "  notification 10000 Bruno: ci sei?" in lines }
            assertTrue("  notification 9999 Anna: ciao" in lines)

            assertEquals(true, call("clearNtfyCredentials"))
            assertNull(prefs.getString("ntfy_topic", null))
            ntfy.publish("t1", "Anna", "late")
            // A full second with the stream stopped gives a message published after clearing the
            // chance to arrive; none may appear.
            host.run("@sleep 1000")
            assertFalse(lines.any { "late" in it })
        }
    }

    @Test
    fun wrongNtfyTokenGetsNoMessagesAndTheServiceKeepsRunning() {
        StubServer("ntfy_server.py", "tok").use { ntfy ->
            call("startService")
            call("setNtfyCredentials t1 ${ntfy.url} wrong")
            // The loop keeps retrying every 3 s after a 403, so this waits for the first refusal
            // only.
            await("the refusal") { ntfy.requests("GET /t1/sse HTTP/1.1\" 403") == 1 }
            ntfy.publish("t1", "Anna", "ciao")
            host.run("@sleep 1000")
            assertFalse(lines.any { "ciao" in it })
            assertEquals(true, call("isRunning"))
        }
    }

    @Test
    fun batteryExemptionOpensTheSystemScreenUnlessExempt() {
        assertEquals(false, call("isBatteryExempt"))
        assertEquals(true, call("requestBatteryExemption"))
        val screen = "  android: activity android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS package:com.vellenor.chat"
        assertTrue(screen in lines)

        shadowOf(host.app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations("com.vellenor.chat", true)
        // Clearing the lines makes the check below see only what this second request prints.
        lines.clear()
        assertEquals(true, call("isBatteryExempt"))
        assertEquals(true, call("requestBatteryExemption"))
        assertFalse(screen in lines)
    }

    @Test
    fun extraWakeLockIsTakenReleasedAndDroppedWithTheModule() {
        assertEquals(true, call("acquireWakeLock"))
        assertEquals(true, call("acquireWakeLock"))
        assertEquals(true, call("releaseWakeLock"))
        assertEquals(true, call("acquireWakeLock"))
        // Host prints a lock only when its held state changes, so the second acquire adds no line,
        // and destroying the module yields the last "released".
        host.destroy()
        assertEquals(
            listOf("held", "released", "held", "released"),
            lines.filter { it.startsWith("  wake lock PhantomSuite:ExtraWakeLock") }.map { it.substringAfterLast(" ") }
        )
    }
}
