/*
 * Registers every domain in AntiblockActivity.GEMINI_VPS_ROUTE_DOMAINS with the API's domains
 * endpoint. Each domain is sent as a JSON POST naming activity.TAG_NL as its outbound, and the
 * requests run concurrently on a three-thread pool. Only when every request returns a 2xx status
 * within the shared nine-second window is the given state saved to shared preferences and, if
 * announce is set, a long toast shown on the UI thread. Whatever the outcome, geminiRouteInFlight
 * is cleared under geminiRouteLock.
 */
package com.zalrotec.freeze.remote

import android.util.Log
import android.widget.Toast
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

internal class GeminiVpsRoutesAction(
    private val uuid: String,
    private val activity: AntiblockActivity,
    private val state: String,
    private val announce: Boolean
) : () -> Unit {
    override fun invoke() {
        try {
                        val tokenQ = URLEncoder.encode(AuthHelper.token, "UTF-8")
                        val userQ = URLEncoder.encode(uuid, "UTF-8")
                        // Token and user are URL-encoded separately so characters such as & or =
                        // inside them cannot split the query string.
                        val endpoint = "${AntiblockActivity.API_HOST}/domains/api/domains?token=$tokenQ&user=$userQ"
                        // Three threads cap concurrent requests; if there are more domains than
                        // threads, the rest queue and still count against the nine-second limit.
                        val pool = Executors.newFixedThreadPool(3)
                        val ok = try {
                            val tasks = AntiblockActivity.GEMINI_VPS_ROUTE_DOMAINS.map { domain ->
                                Callable {
                                    var conn: HttpURLConnection? = null
                                    try {
                                        conn = URL(endpoint).openConnection() as HttpURLConnection
                                        activity.applyApiAuthHeaders(conn)
                                        conn.requestMethod = "POST"
                                        conn.setRequestProperty("Content-Type", "application/json")
                                        conn.connectTimeout = 5000
                                        conn.readTimeout = 5000
                                        conn.doOutput = true
                                        val body = JSONObject()
                                            .put("domain", domain)
                                            .put("outbound", activity.TAG_NL)
                                            .toString()
                                        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                                        val code = conn.responseCode
                                        // HttpURLConnection throws from inputStream for error
                                        // statuses, so 400 and above are read from errorStream,
                                        // which may be null.
                                        val stream = if (code < 400) conn.inputStream else conn.errorStream
                                        // The body is read but not used; success for the domain
                                        // rests only on the status code below.
                                        stream?.let { s -> s.reader(Charsets.UTF_8).buffered().use { it.readText() } }
                                        code in 200..299
                                    } catch (e: Exception) {
                                        Log.w("369", "GeminiRoute[20260731-GEMINI-VPS-NL-ROUTES-V8]: " +
                                            "$domain failed: ${e.message}")
                                        // A failure here counts as false for this one domain and
                                        // does not stop the other requests.
                                        false
                                    } finally {
                                        try { conn?.disconnect() } catch (_: Exception) {}
                                    }
                                }
                            }
                            // The nine seconds cover all tasks together; any still running at the
                            // deadline are cancelled, and the check below counts them as failures.
                            val futures = pool.invokeAll(tasks, 9, TimeUnit.SECONDS)
                            // Every domain must have been registered in time and successfully
                            futures.all { f ->
                                !f.isCancelled && runCatching { f.get() }.getOrDefault(false)
                            }
                        } finally {
                            // In finally so leftover workers are interrupted and the pool is shut
                            // down even if invokeAll throws.
                            pool.shutdownNow()
                        }
                        if (ok) {
                            // Written only after every domain succeeded, so a partial run leaves
                            // the previously stored state unchanged.
                            activity.sp.edit().putString("gemini_vps_route_state_v8", state).apply()
                            Log.i("369", "GeminiRoute[20260731-GEMINI-VPS-NL-ROUTES-V8]: " +
                                "${AntiblockActivity.GEMINI_VPS_ROUTE_DOMAINS.size} domains -> ${activity.TAG_NL}")
                            if (announce) {
                                activity.runOnUiThread {
                                    Toast.makeText(activity,
                                        "Gemini: Google добавлен, VPS-маршрут через NL настроен",
                                        Toast.LENGTH_LONG).show()
                                }
                            }
                        } else {
                            Log.w("369", "GeminiRoute[20260731-GEMINI-VPS-NL-ROUTES-V8]: incomplete, will retry")
                        }
                    } finally {
                        // Cleared in the outer finally, so encoding errors, pool failures or a
                        // preferences error cannot leave the in-flight flag set.
                        synchronized(activity.geminiRouteLock) { activity.geminiRouteInFlight = false }
                    }
        }
}
