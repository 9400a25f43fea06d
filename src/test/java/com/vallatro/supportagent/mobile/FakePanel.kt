package com.vallatro.supportagent.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * A panel for the tests on 127.0.0.1: answers each API path with the answers given for it, in
 * turn, the last one repeating (`{}` when none), and records the calls.
 */
class FakePanel : AutoCloseable {
    val calls = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    private val answers = ConcurrentHashMap<String, ArrayDeque<Pair<Int, String>>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/mobile/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/api/mobile/")
            calls += path to JSONObject(exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" })
            val queue = answers[path]
            val (status, body) = synchronized(this) {
                if ((queue?.size ?: 0) > 1) queue!!.removeFirst() else queue?.firstOrNull() ?: (200 to "{}")
            }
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

    fun answer(path: String, vararg json: String, status: Int = 200) {
        answers[path] = ArrayDeque(json.map { status to it })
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

fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="

/** MainActivity on an activated phone that claimed the session "s1" through the panel's link. */
fun activeSession(panel: FakePanel): ActivityController<MainActivity> {
    MobileInstallationStore(RuntimeEnvironment.getApplication()).saveActivation("tok", "lic")
    panel.answer("sessions/claim", """{"session":{"id":"s1","device_uuid":"box12345-uuid","host":"127.0.0.1","port":5555}}""")
    val link = Intent(Intent.ACTION_VIEW, Uri.parse("controlbox-support-mobile://connect?token=t1"))
    val controller = Robolectric.buildActivity(MainActivity::class.java, link).setup()
    await { controller.get().view<TextView>(R.id.sessionStatus).text == "SESSÃO ATIVA" }
    return controller
}

/** The tool screen that MainActivity started last, running. */
fun <T : Activity> startedTool(main: MainActivity, type: Class<T>): T {
    val intent = shadowOf(main).nextStartedActivity
    assertEquals(type.name, intent.component?.className)
    return Robolectric.buildActivity(type, intent).setup().get()
}

fun View.allViews(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).allViews() } else emptyList()

/** The texts shown in a view tree, such as a screen's or a dialog's. */
fun View.texts(): List<String> = allViews().filterIsInstance<TextView>().map { it.text.toString() }

fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!

fun Activity.click(id: Int) = view<View>(id).performClick()
