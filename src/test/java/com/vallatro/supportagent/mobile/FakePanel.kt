package com.vallatro.supportagent.mobile

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A panel for the tests on 127.0.0.1: answers each API path as told (else `{}`) and records the calls. */
class FakePanel : AutoCloseable {
    val calls = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    private val answers = ConcurrentHashMap<String, Pair<Int, String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/mobile/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/api/mobile/")
            calls += path to JSONObject(exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" })
            val (status, body) = answers[path] ?: (200 to "{}")
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    init {
        RuntimeEnvironment.getApplication().getSharedPreferences(MobileInstallationStore.PREFERENCES, 0).edit()
            .putString(MobileInstallationStore.KEY_PANEL_URL, "http://127.0.0.1:${server.address.port}").commit()
    }

    fun answer(path: String, json: String, status: Int = 200) {
        answers[path] = status to json
    }

    fun paths() = calls.map { it.first }

    override fun close() = server.stop(0)
}

/** Runs the main looper until the condition holds; panel calls finish on a background thread. */
fun await(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not met in time" }
        Thread.sleep(10)
    }
}

fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

fun View.allViews(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).allViews() } else emptyList()

/** The texts shown in a view tree, such as a screen's or a dialog's. */
fun View.texts(): List<String> = allViews().filterIsInstance<TextView>().map { it.text.toString() }
