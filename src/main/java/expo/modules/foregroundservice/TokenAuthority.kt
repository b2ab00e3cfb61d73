package expo.modules.foregroundservice

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONObject

/**
 * TokenAuthority — Single Writer + Single Refresher per le credenziali.
 *
 *   - una sola fonte di verita' (questo file);
 *   - una sola chiamata a /api/token/refresh alla volta (lock + coalesce);
 *   - leggere SEMPRE il token fresco dalle SharedPreferences.
 */
object TokenAuthority {
    private const val TAG = "TokenAuthority"

    /// Soglia di refresh "lead": se l'access scade entro N ms, lo rinnovo
    /// preventivamente prima di ogni chiamata di rete in modo da evitare il
    /// roundtrip 401 → refresh → retry.
    private const val REFRESH_LEAD_MS = 60_000L

    private const val PREFS = "phantom_fg_prefs"
    private const val K_ACCESS = "ta_access_token"
    private const val K_REFRESH = "ta_refresh_token"
    private const val K_EXPIRY = "ta_access_expiry_ms"
    private const val K_LAST_REFRESH_AT = "ta_last_refresh_at_ms"

    /// Lock unico per write+refresh. Reentrant perche' refreshNow chiama
    /// clear() tenendo gia' il lock.
    private val lock = ReentrantLock(true)

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Aggiorna atomicamente access+refresh, insieme alle chiavi poll_*
     * e al token in memoria di PhantomForegroundService.
     */
    fun setTokens(ctx: Context, access: String, refresh: String) {
        lock.withLock {
            // Without a readable exp claim, the expiry defaults to 15 minutes from now, which is
            // 900,000 ms.
            val expiry = decodeJwtExpiryMs(access)
                ?: (System.currentTimeMillis() + 15L * 60L * 1000L)
            // commit() blocks until written, so a reader right after sees the new pair. clear()
            // uses the asynchronous apply().
            val committed = prefs(ctx).edit()
                .putString(K_ACCESS, access)
                .putString(K_REFRESH, refresh)
                .putLong(K_EXPIRY, expiry)
                .putString("poll_auth_token", access)
                .putString("poll_refresh_token", refresh)
                .commit() // sync risultato: vogliamo sapere se fallisce
            // Mirror in-memory.
            PhantomForegroundService.pollAuthToken = access
            Log.d(TAG, "setTokens: access expires at $expiry committed=$committed")
        }
    }

    /** Cancella i token. */
    fun clear(ctx: Context) {
        lock.withLock {
            prefs(ctx).edit()
                .remove(K_ACCESS)
                .remove(K_REFRESH)
                .remove(K_EXPIRY)
                .remove(K_LAST_REFRESH_AT)
                .remove("poll_auth_token")
                .remove("poll_refresh_token")
                .apply()
            PhantomForegroundService.pollAuthToken = null
            Log.d(TAG, "clear: tokens removed")
        }
    }

    /** Snapshot dei token correnti (read-only, no refresh). */
    fun peek(ctx: Context): Snapshot {
        // Reads without the lock. Legacy poll_* keys fill in missing values. An expiry of 0 means
        // unknown.
        val p = prefs(ctx)
        val access = p.getString(K_ACCESS, null) ?: p.getString("poll_auth_token", null)
        val refresh = p.getString(K_REFRESH, null) ?: p.getString("poll_refresh_token", null)
        val expiry = p.getLong(K_EXPIRY, 0L).takeIf { it > 0L }
            ?: (access?.let { decodeJwtExpiryMs(it) } ?: 0L)
        return Snapshot(access, refresh, expiry)
    }

    /**
     * Restituisce un access token VALIDO (non scaduto, con un margine di
     * REFRESH_LEAD_MS). Se necessario ruota chiamando refreshNow.
     * Ritorna null se non c'e' un refresh token o il refresh fallisce.
     *
     * Thread-safe: e' possibile chiamare da più thread, solo uno farà
     * l'effettiva rotazione — gli altri aspettano il lock e trovano già
     * il nuovo token.
     */
    fun getValidAccessToken(ctx: Context, serverUrl: String?): String? {
        val now = System.currentTimeMillis()
        val snap = peek(ctx)
        // With the 60 s lead, a token expiring in 90 s is returned as is, but one expiring in 45 s
        // triggers a refresh. An unknown expiry always refreshes.
        if (snap.access != null && snap.expiryMs > 0L &&
            snap.expiryMs - now > REFRESH_LEAD_MS) {
            return snap.access
        }
        // Token mancante o in scadenza: tentiamo un refresh.
        return refreshNow(ctx, serverUrl)
    }

    /**
     * Forza un refresh. Coalesce: se un altro thread ha già fatto un refresh
     * negli ultimi 30s e ha salvato un token nuovo, lo riutilizza invece di
     * fare un secondo POST.
     */
    fun refreshNow(ctx: Context, serverUrlIn: String?): String? {
        // now is taken before waiting on the lock. A refresh finished by another thread during the
        // wait therefore falls inside the 30 s window below.
        val now = System.currentTimeMillis()
        lock.withLock {
            // Coalescing
            val p = prefs(ctx)
            val last = p.getLong(K_LAST_REFRESH_AT, 0L)
            // Within 30 s of the last successful refresh, the stored token is returned without a
            // POST, even when the caller forces a refresh.
            if (last > now - 30_000L) {
                val fresh = p.getString(K_ACCESS, null) ?: p.getString("poll_auth_token", null)
                if (fresh != null) {
                    Log.d(TAG, "refreshNow: coalesced (another thread refreshed ${now - last}ms ago)")
                    return fresh
                }
            }
            val refresh = p.getString(K_REFRESH, null) ?: p.getString("poll_refresh_token", null)
            if (refresh.isNullOrEmpty()) {
                Log.w(TAG, "refreshNow: no refresh token in storage")
                return null
            }
            // URL precedence is the argument, then the service's in-memory value, then the stored
            // poll_server_url.
            val serverUrl = serverUrlIn?.takeIf { it.isNotEmpty() }
                ?: PhantomForegroundService.pollServerUrl
                ?: p.getString("poll_server_url", null)
            if (serverUrl.isNullOrEmpty()) {
                Log.w(TAG, "refreshNow: no serverUrl")
                return null
            }
            // Drop a trailing slash so the path does not become "//api".
            val base = serverUrl.trimEnd('/')
            try {
                val conn = URL("$base/api/token/refresh").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                conn.connectTimeout = 10_000
                conn.readTimeout = 10_000
                val body = JSONObject().put("refreshToken", refresh).toString()
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                // This blocks for up to 10 s to connect and 10 s to read, all while the lock is
                // held.
                val code = conn.responseCode
                if (code == 200) {
                    val resp = readBody(conn.inputStream)
                    conn.disconnect()
                    val json = JSONObject(resp)
                    val newAccess = json.optString("accessToken", "")
                    // Se la response non contiene un nuovo refreshToken,
                    // si mantiene quello attuale.
                    val newRefresh = json.optString("refreshToken", "").takeIf { it.isNotEmpty() } ?: refresh
                    if (newAccess.isEmpty()) {
                        Log.w(TAG, "refreshNow: empty accessToken in response")
                        return null
                    }
                    val expiry = decodeJwtExpiryMs(newAccess)
                        ?: (System.currentTimeMillis() + 15L * 60L * 1000L)
                    val committed = p.edit()
                        .putString(K_ACCESS, newAccess)
                        .putString(K_REFRESH, newRefresh)
                        .putLong(K_EXPIRY, expiry)
                        .putLong(K_LAST_REFRESH_AT, System.currentTimeMillis())
                        .putString("poll_auth_token", newAccess)
                        .putString("poll_refresh_token", newRefresh)
                        .commit()
                    PhantomForegroundService.pollAuthToken = newAccess
                    Log.d(TAG, "refreshNow: success, new expiry=$expiry committed=$committed")
                    return newAccess
                } else {
                    // errorStream can be null, so fall back to inputStream. If reading fails, the
                    // body is left empty.
                    val err = try { readBody(conn.errorStream ?: conn.inputStream) } catch (_: Exception) { "" }
                    conn.disconnect()
                    Log.w(TAG, "refreshNow: HTTP $code body=$err")
                    // 401/403: refresh token rifiutato → clear e propaga null.
                    if (code == 401 || code == 403) {
                        // Re-enters the lock already held here.
                        clear(ctx)
                    }
                    // Other statuses and network errors keep the stored tokens, so a later call
                    // can retry.
                    return null
                }
            } catch (e: Exception) {
                Log.e(TAG, "refreshNow: network error", e)
                return null
            }
        }
    }

    // Concatena le righe del body senza separatori.
    private fun readBody(stream: InputStream): String {
        // Line breaks are dropped, which is harmless for a JSON body.
        val reader = BufferedReader(InputStreamReader(stream))
        val sb = StringBuilder()
        while (true) {
            val line = reader.readLine() ?: break
            sb.append(line)
        }
        reader.close()
        return sb.toString()
    }

    /**
     * Reads the exp claim from the middle, base64url-encoded segment and converts seconds to ms.
     * For example, exp 1,000 becomes 1,000,000. A missing, zero or unparsable claim gives null.
     */
    private fun decodeJwtExpiryMs(token: String): Long? {
        return try {
            val parts = token.split(".")
            if (parts.size != 3) return null
            val payload = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            val payloadStr = String(payload, Charsets.UTF_8)
            val obj = JSONObject(payloadStr)
            obj.optLong("exp", 0L).takeIf { it > 0L }?.let { it * 1000L }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * An expiryMs of 0 means the expiry is unknown.
     */
    data class Snapshot(val access: String?, val refresh: String?, val expiryMs: Long)
}
