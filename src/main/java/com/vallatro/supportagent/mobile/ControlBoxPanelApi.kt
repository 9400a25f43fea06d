/*
 * Wraps each panel endpoint in one method that builds a JSON body, sends it through post and reads
 * the fields it needs from the reply. post joins the stored panel address, /api/mobile/ and the
 * endpoint path, and adds the stored token when there is one. It turns every transport or HTTP
 * failure into an IOException. The store is read on each call, so a saved activation applies from
 * the next call on.
 */
package com.vallatro.supportagent.mobile

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The ControlBox panel's HTTP JSON API. Every call blocks, so callers run it off the main thread;
 * a failure throws an IOException whose message is the text the user should read.
 */
class ControlBoxPanelApi(
    private val context: Context,
    private val installation: MobileInstallationStore,
) {
    data class Activation(val token: String, val licenseId: String)

    fun activate(key: String): Activation {
        /**
         * ANDROID_ID and the device model identify the phone to the panel. The key is trimmed
         * before sending.
         */
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val response = post(
            "activate",
            JSONObject().put("key", key.trim()).put("device_id", deviceId).put("device_name", Build.MODEL),
        )
        /**
         * If the reply lacks token or license_id, getString throws a JSONException rather than an
         * IOException.
         */
        return Activation(response.getString("token"), response.getString("license_id"))
    }

    /**
     * With no saved licence id, putting a null value leaves the key out, so the body is {}.
     */
    fun validate(): JSONObject = post("license/validate", JSONObject().put("license_id", installation.licenseId))

    fun claimSession(token: String): MobileSupportSession {
        val session = post("sessions/claim", JSONObject().put("token", token)).getJSONObject("session")
        // id and device_uuid must be present. A missing host becomes an empty string and a missing
        // port becomes 0.
        return MobileSupportSession(
            session.getString("id"),
            session.getString("device_uuid"),
            session.optString("host"),
            session.optInt("port"),
        )
    }

    fun heartbeat(sessionId: String): JSONObject = post("sessions/$sessionId/heartbeat")

    fun endSession(sessionId: String, reason: String): JSONObject =
        post("sessions/$sessionId/end", JSONObject().put("reason", reason))

    fun telemetry(sessionId: String): JSONObject = post("sessions/$sessionId/telemetry")

    fun clearMemory(sessionId: String): JSONObject = post("sessions/$sessionId/memory/clear")

    fun listApps(sessionId: String): JSONObject = post("sessions/$sessionId/apps")

    fun appAction(sessionId: String, action: String, packageName: String): JSONObject =
        post("sessions/$sessionId/apps/action", JSONObject().put("action", action).put("package_name", packageName))

    fun appIcon(sessionId: String, packageName: String): JSONObject =
        post("sessions/$sessionId/apps/icon", JSONObject().put("package_name", packageName))

    /** A null path asks for the storage roots. */
    fun listFiles(sessionId: String, path: String?): JSONObject =
        post("sessions/$sessionId/files", JSONObject().put("path", path))

    fun runConsole(sessionId: String, command: String): JSONObject =
        post("sessions/$sessionId/console", JSONObject().put("command", command))

    fun captureScreenshot(sessionId: String): JSONObject = post("sessions/$sessionId/screenshot")

    private fun post(path: String, body: JSONObject = JSONObject()): JSONObject {
        // A trailing slash on the stored address is cut, so the endpoint path joins with a single
        // slash.
        val connection = URL("${installation.panelUrl.trimEnd('/')}/api/mobile/$path").openConnection() as HttpURLConnection
        val (status, text) = try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 60_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // After activation the phone's token goes with every call.
            installation.token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val status = connection.responseCode
            // Replies of 400 and above are read from the error stream, where the panel's message
            // is. A null stream gives an empty text.
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            status to stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        } catch (error: IOException) {
            // Any IOException from connecting, writing or reading becomes one connection message,
            // with the original kept as the cause.
            throw IOException("Não foi possível conectar ao painel ControlBox.", error)
        } finally {
            connection.disconnect()
        }
        val json = runCatching { JSONObject(text) }.getOrNull()
        // A 403 whose body is {"message":"Chave inválida ou já usada."} throws that message. A 500
        // with an empty or non-JSON body throws the HTTP 500 fallback. A 3xx reply is also treated
        // as refused.
        if (status !in 200..299) {
            throw IOException(json?.optString("message").orEmpty().ifBlank { "O painel recusou a solicitação (HTTP $status)." })
        }
        // A 2xx reply whose body does not parse as a JSON object ends here.
        return json ?: throw IOException("O painel enviou uma resposta inválida.")
    }
}
