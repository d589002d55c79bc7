/*
 * Obtains and keeps Google OAuth tokens through the device authorization flow, where the user
 * approves sign-in on another device. startSignIn launches a background coroutine that requests a
 * user code, publishes it through the state flow, then polls the token endpoint until the user
 * approves, refuses, or the code expires. Only the refresh token is persisted in shared
 * preferences. The access token and its expiry live in memory and are renewed on demand by
 * token(). signOut wipes both and cancels any sign-in in progress, and observers follow each
 * transition through state.
 */
package com.melravia.karaoke.youtube

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * OAuth 2.0 via the Device Flow: the user is shown a short code to enter on
 * another device, and we poll for tokens.
 */
class AuthManager(
    context: Context,
    private val http: OkHttpClient,
) {
    private val prefs: SharedPreferences = context.getSharedPreferences("auth", Context.MODE_PRIVATE)
    /**
     * Starts as SignedIn whenever a refresh token is stored, without checking it with the server;
     * a rejected token is only discovered later, when token() signs out.
     */
    private val _state = MutableStateFlow<State>(
        if (prefs.getString(KEY_REFRESH, null) != null) State.SignedIn else State.SignedOut,
    )
    val state: StateFlow<State> = _state

    val isConfigured: Boolean
        get() = "YOUR_GOOGLE_TV_CLIENT_ID".isNotBlank()

    sealed interface State {
        data object SignedOut : State
        data class WaitingForUser(
            val userCode: String,
            val verificationUrl: String,
        ) : State
        data object SignedIn : State
        data class Failed(val message: String) : State
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the running device-flow poll so a repeated startSignIn or a signOut can stop it.
     */
    private var signInJob: Job? = null

    /** Starts the device flow; [state] carries the code to show the user. */
    fun startSignIn() {
        // Cancelling first keeps a single poll loop writing to the state at a time.
        signInJob?.cancel()
        signInJob = scope.launch { signIn() }
    }

    private suspend fun signIn() {
        withContext(Dispatchers.IO) {
            if (!isConfigured) {
                _state.value = State.Failed("ยังไม่ได้ตั้งค่า GOOGLE_TV_CLIENT_ID ใน local.properties")
                return@withContext
            }
            try {
                val device = post(
                    "https://oauth2.googleapis.com/device/code",
                    "client_id" to "YOUR_GOOGLE_TV_CLIENT_ID",
                    "scope" to SCOPE,
                )
                val deviceCode = device.str("device_code")
                // Polling interval in seconds, defaulting to 5 when the response omits it.
                var interval = device["interval"]?.jsonPrimitive?.int ?: 5
                // Absolute cutoff in milliseconds, e.g. expires_in of 1800 gives now plus
                // 1,800,000 ms; a missing expires_in throws and ends in Failed.
                val deadline = System.currentTimeMillis() + device["expires_in"]!!.jsonPrimitive.long * 1000
                _state.value = State.WaitingForUser(
                    userCode = device.str("user_code"),
                    verificationUrl = device.str("verification_url"),
                )

                while (System.currentTimeMillis() < deadline) {
                    delay(interval * 1000L)
                    val tokens = post(
                        "https://oauth2.googleapis.com/token",
                        "client_id" to "YOUR_GOOGLE_TV_CLIENT_ID",
                        "client_secret" to "YOUR_GOOGLE_TV_CLIENT_SECRET",
                        "device_code" to deviceCode,
                        "grant_type" to "urn:ietf:params:oauth:grant-type:device_code",
                    )
                    // No error means tokens arrived; authorization_pending keeps polling;
                    // slow_down adds five seconds each time, so 5 becomes 10; access_denied and
                    // any other error code leave the loop through the Failed state.
                    when (val error = tokens["error"]?.jsonPrimitive?.content) {
                        null -> {
                            saveTokens(tokens)
                            _state.value = State.SignedIn
                            return@withContext
                        }
                        "authorization_pending" -> Unit // keep polling
                        "slow_down" -> interval += 5
                        "access_denied" -> throw IllegalStateException(
                            "Google ไม่อนุญาต — กดปฏิเสธ หรือบัญชีนี้ยังไม่ได้รับสิทธิ์ใช้งาน",
                        )
                        else -> throw IllegalStateException(error)
                    }
                }
                // Reached only when the deadline passes without approval or a terminal error.
                throw IllegalStateException("รหัสหมดอายุ ลองใหม่อีกครั้ง")
            } catch (e: CancellationException) {
                // Rethrown so cancellation by startSignIn or signOut stops the coroutine instead
                // of being reported as a Failed state.
                throw e
            } catch (e: Exception) {
                // Network, parsing and protocol failures all land here and reach the user through
                // the state.
                _state.value = State.Failed(e.message ?: "sign-in failed")
            }
        }
    }

    fun signOut() {
        signInJob?.cancel()
        // Clears every stored preference, including the refresh token, so token() returns null
        // afterwards.
        prefs.edit().clear().apply()
        accessToken = null
        _state.value = State.SignedOut
    }

    // In-memory cache of the current access token
    private var accessToken: String? = null
    /**
     * Epoch milliseconds at which the cached access token expires; 0 forces a refresh on first
     * use.
     */
    private var expiresAt = 0L

    /** Returns a valid access token, refreshing silently when possible. */
    suspend fun token(): String? = withContext(Dispatchers.IO) {
        val refresh = prefs.getString(KEY_REFRESH, null) ?: return@withContext null
        // Reuses the cached token until one minute before expiry: with expires_in 3600 it is
        // reused for 3540 seconds, then refreshed.
        if (accessToken != null && System.currentTimeMillis() < expiresAt - 60_000) {
            return@withContext accessToken
        }
        runCatching {
            val res = post(
                "https://oauth2.googleapis.com/token",
                "client_id" to "YOUR_GOOGLE_TV_CLIENT_ID",
                "client_secret" to "YOUR_GOOGLE_TV_CLIENT_SECRET",
                "refresh_token" to refresh,
                "grant_type" to "refresh_token",
            )
            if (res["error"] != null) {
                // An error response means the stored refresh token no longer works, so local
                // credentials are dropped and the state returns to SignedOut.
                signOut() // refresh rejected
                null
            } else {
                saveTokens(res)
                accessToken
            }
        }.getOrNull()
    }

    private fun saveTokens(res: JsonObject) {
        accessToken = res.str("access_token")
        expiresAt = System.currentTimeMillis() + res["expires_in"]!!.jsonPrimitive.long * 1000
        // The stored refresh token is replaced only when the response carries one; otherwise the
        // existing one is kept.
        res["refresh_token"]?.jsonPrimitive?.content?.let {
            prefs.edit().putString(KEY_REFRESH, it).apply()
        }
    }

    // -- HTTP helpers ---------------------------------------------------------

    private fun post(url: String, vararg fields: Pair<String, String>): JsonObject {
        val body = FormBody.Builder().apply {
            fields.forEach { (k, v) -> add(k, v) }
        }.build()
        // Blocking call, so both callers run it inside Dispatchers.IO; the status code is not
        // checked, and the body is parsed either way, leaving error fields to the callers.
        return http.newCall(Request.Builder().url(url).post(body).build()).execute().use { res ->
            Json.parseToJsonElement(res.body!!.string()).jsonObject
        }
    }

    /**
     * Throws when the key is absent; the callers' exception handling turns that into a Failed
     * state or a null token.
     */
    private fun JsonObject.str(key: String) = this[key]!!.jsonPrimitive.content

    companion object {
        const val SCOPE = "https://www.googleapis.com/auth/youtube.readonly"
        private const val KEY_REFRESH = "refresh_token"
    }
}
