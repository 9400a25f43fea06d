/*
 * Robolectric tests for the tool screens reached from the main session screen: the app manager,
 * the file browser, the console and the device tools. Each test queues JSON bodies and statuses on
 * a FakePanel for session paths, opens a screen, taps its rows and then checks the text shown and
 * the requests recorded in panel.calls. The `open` helper goes through the main screen to each
 * tool, and `row` finds views by exact text. Error cases use a non-2xx status whose message must
 * be shown on screen.
 */
package com.vallatro.supportagent.mobile

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToolScreensTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own panel, which is closed again
     * in stopPanel.
     */
    private val panel = FakePanel()

    @After
    fun stopPanel() = panel.close()

    /**
     * Gets the active main screen, clicks the given card and returns the tool activity that the
     * click started, typed as `type`.
     */
    private fun <T : Activity> open(card: Int, type: Class<T>): T {
        val main = activeSession(panel).get()
        main.click(card)
        return startedTool(main, type)
    }

    private fun Activity.texts() = window.decorView.texts()

    private fun Activity.rowOrNull(text: String) =
        window.decorView.allViews().filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }

    /**
     * Fails with a NullPointerException when no TextView has exactly this text, so a missing row
     * stops the test at the tap.
     */
    private fun Activity.row(text: String) = rowOrNull(text)!!

    @Test
    fun appsAreListedWithIconsAndManaged() {
        // The first body fills the list, and the second serves the reload after the disable
        // action, which leaves only com.box.tools.
        panel.answer(
            "sessions/s1/apps",
            """{"apps":[{"package_name":"com.box.player","label":"Player","icon":"youtube"},{"package_name":"com.box.tools"},{"label":"Sem pacote"}]}""",
            """{"apps":[{"package_name":"com.box.tools"}]}""",
        )
        panel.answer("sessions/s1/apps/icon", """{"base64":"$PNG"}""")
        val screen = open(R.id.appsCard, AppManagerActivity::class.java)
        // The panel's 1x1 icon, not the 48x48 ic_apk placeholder.
        await { (screen.rowOrNull("Player\ncom.box.player")?.compoundDrawables?.get(0) as? BitmapDrawable)?.bitmap?.width == 1 }
        // An app without a label is shown with its package name on both lines, and an entry
        // without package_name is left out.
        assertTrue("com.box.tools\ncom.box.tools" in screen.texts())
        assertFalse(screen.texts().any { "Sem pacote" in it })

        screen.row("Player\ncom.box.player").performClick()
        // The item at position 2 sends the "disable" action checked below.
        latestDialog()!!.listView.performItemClick(null, 2, 0)
        await { "Player\ncom.box.player" !in screen.texts() }
        val action = panel.calls.single { it.first == "sessions/s1/apps/action" }.second
        assertEquals("disable", action.getString("action"))
        assertEquals("com.box.player", action.getString("package_name"))
        // Each app's icon is asked once, also across the reload.
        assertEquals(2, panel.paths().count { it == "sessions/s1/apps/icon" })

        panel.answer("sessions/s1/apps/action", """{"message":"App não encontrado na box."}""", status = 404)
        screen.row("com.box.tools\ncom.box.tools").performClick()
        // The 404 body's message must reach the screen.
        latestDialog()!!.listView.performItemClick(null, 4, 0)
        await { "App não encontrado na box." in screen.texts() }
    }

    @Test
    fun filesAreBrowsedFromTheRoots() {
        panel.answer(
            "sessions/s1/files",
            """{"location":"roots","roots":[{"label":"Interno","path":"/sdcard"},{"label":"Vazio","path":" "}]}""",
            """{"path":"/sdcard","entries":[{"name":"Download","path":"/sdcard/Download","type":"directory"},{"name":"notes.txt","path":"/sdcard/notes.txt","type":"file"},{"name":"sem caminho"}]}""",
            """{"location":"roots","roots":[{"label":"Interno","path":"/sdcard"}]}""",
        )
        val screen = open(R.id.filesCard, FileManagerActivity::class.java)
        // The root whose path is only a space is dropped, so only one location is counted.
        await { "1 local(is) disponível(is) na box." in screen.texts() }
        screen.row("📁  Interno").performClick()
        // The entry without a path is dropped from the count of three entries.
        await { "2 item(ns) em /sdcard" in screen.texts() }
        assertEquals("/sdcard", panel.calls.last().second.getString("path"))
        assertTrue("📁  Download" in screen.texts())
        screen.row("📄  notes.txt").performClick()
        // Tapping a file shows its full path.
        assertTrue("/sdcard/notes.txt" in screen.texts())

        screen.row("Voltar").performClick()
        // The third files request is the reload of the roots after "Voltar", and it is sent
        // without a path.
        await { panel.paths().count { it == "sessions/s1/files" } == 3 && "📁  Interno" in screen.texts() }
        assertFalse(panel.calls.last().second.has("path"))

        panel.answer("sessions/s1/files", """{"message":"Caminho fora do armazenamento da box."}""", status = 403)
        screen.row("📁  Interno").performClick()
        await { "Caminho fora do armazenamento da box." in screen.texts() }
    }

    @Test
    fun consoleRunsWhatThePanelAllows() {
        panel.answer("sessions/s1/console", """{"stdout":"Linux box","stderr":"aviso"}""", """{"stdout":" ","stderr":""}""")
        val main = activeSession(panel).get()
        main.view<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.menu_console
        val screen = startedTool(main, ConsoleActivity::class.java)
        // Holds the command that each "Executar" tap sends.
        val input = screen.window.decorView.allViews().filterIsInstance<EditText>().single()
        screen.row("Executar").performClick()
        // With empty input, no console request may be sent.
        await { true }
        assertFalse("sessions/s1/console" in panel.paths())

        input.setText(" uname -a ")
        screen.row("Executar").performClick()
        // stdout and stderr are shown joined by a newline.
        await { "Linux box\naviso" in screen.texts() }
        // The command is sent trimmed of the spaces around it.
        assertEquals("uname -a", panel.calls.last().second.getString("command"))
        screen.row("Executar").performClick()
        // The second body has blank stdout and empty stderr, so the no-output message is shown.
        await { "Comando concluído sem saída." in screen.texts() }

        panel.answer("sessions/s1/console", """{"message":"Comando recusado pela política do servidor: rm"}""", status = 403)
        input.setText("rm -rf /")
        screen.row("Executar").performClick()
        await { "Comando recusado pela política do servidor: rm" in screen.texts() }
    }

    @Test
    fun deviceToolsShowAndFreeMemoryAndCaptureTheScreen() {
        panel.answer("sessions/s1/telemetry", """{"used_mb":1500,"total_mb":2000,"available_mb":500,"usage_percent":75}""")
        panel.answer("sessions/s1/memory/clear", """{"used_mb":900,"total_mb":2000}""")
        panel.answer("sessions/s1/screenshot", """{"base64":"$PNG"}""")
        val screen = open(R.id.deviceToolsCard, DeviceToolsActivity::class.java)
        // used_mb, total_mb, usage_percent and available_mb from telemetry are rendered into this
        // two-line text.
        await { "1500 MB usados de 2000 MB (75%)\n500 MB disponíveis" in screen.texts() }
        screen.row("Limpar RAM").performClick()
        await { "RAM liberada. Agora: 900 MB usados de 2000 MB." in screen.texts() }
        screen.row("Capturar tela").performClick()
        await { "Captura de tela atualizada com sucesso." in screen.texts() }
        // The screenshot must end up in the single ImageView with this content description.
        val image = screen.window.decorView.allViews().filterIsInstance<ImageView>().single { it.contentDescription == "Tela remota da box" }
        assertTrue(image.drawable != null)
    }
}
