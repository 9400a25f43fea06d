/*
 * Drives MainActivity under Robolectric against a FakePanel on a local port. It checks texts,
 * toasts, enabled states and the panel calls the activity makes. Each test gets a new FakePanel,
 * which points the stored panel address at its port and stops after the test. Panel calls finish
 * on a background thread, so checks on their results go through await. Answers are set per path
 * before the action that triggers them.
 */
package com.vallatro.supportagent.mobile

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val panel = FakePanel()
    /**
     * Uses the same SharedPreferences as the activity, so tests can seed an activation or read
     * what was saved.
     */
    private val store = MobileInstallationStore(RuntimeEnvironment.getApplication())

    @After
    fun stopPanel() = panel.close()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup().get()

    private fun MainActivity.text(id: Int) = view<TextView>(id).text.toString()

    private fun activateWith(main: MainActivity, key: String) {
        main.click(R.id.activateButton)
        // The activation dialog must hold exactly one EditText, or single() fails.
        latestDialog()!!.window!!.decorView.allViews().filterIsInstance<EditText>().single().setText(key)
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles the main looper once, so work the click posted there runs before the caller goes
        // on.
        await { true }
    }

    @Test
    fun startShowsTheIdleScreen() {
        val main = start()
        assertEquals("SESSÃO INATIVA", main.text(R.id.sessionStatus))
        assertEquals("Este celular ainda não está autorizado.", main.text(R.id.activationState))
        assertEquals("ATIVAR ESTE CELULAR", main.text(R.id.activateButton))
        assertTrue(main.view<TextView>(R.id.activateButton).isEnabled)
        assertFalse(main.view<TextView>(R.id.endSessionButton).isEnabled)
        // Starting on a phone that is not activated sends no panel call.
        assertTrue(panel.calls.isEmpty())
    }

    @Test
    fun activationStoresTheTokenAndLicence() {
        panel.answer("activate", """{"token":"tok","license_id":"lic"}""")
        val main = start()
        activateWith(main, "CBSA-1111")
        await { main.text(R.id.activationState) == "Celular autorizado e vinculado ao painel." }
        // The first recorded call carries the key as typed. The second, a license/validate call,
        // carries the id that activation returned.
        assertEquals("CBSA-1111", panel.calls[0].second.getString("key"))
        assertEquals("lic", panel.calls[1].second.getString("license_id"))
        assertEquals("tok", store.token)
        assertEquals("CELULAR ATIVADO", main.text(R.id.activateButton))
    }

    @Test
    fun activationRefusalsLeaveThePhoneInactive() {
        val main = start()
        // A key of spaces only is refused with a toast before any request, so calls stays empty.
        activateWith(main, "  ")
        assertEquals("Informe a chave de ativação.", ShadowToast.getTextOfLatestToast())
        assertTrue(panel.calls.isEmpty())

        // The message in the 403 body reaches the toast through the API client's error path.
        panel.answer("activate", """{"message":"Chave inválida ou já usada."}""", status = 403)
        activateWith(main, "CBSA-0000")
        await { ShadowToast.getTextOfLatestToast() == "Chave inválida ou já usada." }
        assertTrue(main.view<TextView>(R.id.activateButton).isEnabled)
        assertEquals("ATIVAR ESTE CELULAR", main.text(R.id.activateButton))
        assertFalse(store.isActivated())
    }

    @Test
    fun licenceStatusIsCheckedOnStartAndRefresh() {
        store.saveActivation("tok", "lic")
        panel.answer("license/validate", """{"message":"Licença expirada."}""", status = 403)
        val main = start()
        await { main.text(R.id.activationState) == "Autorizado localmente. Aguardando conexão com o painel." }
        // Replacing the answer between the two checks turns the second validation into a success.
        panel.answer("license/validate", """{"valid":true}""")
        main.click(R.id.refreshButton)
        await { main.text(R.id.activationState) == "Celular autorizado e vinculado ao painel." }
        // Exactly two calls show that start validates once, refresh validates once, and nothing
        // else is sent.
        assertEquals(listOf("license/validate", "license/validate"), panel.paths())
    }

    @Test
    fun sessionLinkIsClaimedOnlyOnAnActivatedPhone() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("controlbox-support-mobile://connect?token=t1"))
        val controller = Robolectric.buildActivity(MainActivity::class.java, link).setup()
        // Without a saved activation the link is refused before any request.
        assertEquals("Ative este celular antes de aceitar o atendimento.", ShadowToast.getTextOfLatestToast())
        assertTrue(panel.calls.isEmpty())

        store.saveActivation("tok", "lic")
        panel.answer("sessions/claim", """{"session":{"id":"s1","device_uuid":"box12345-uuid","host":"127.0.0.1","port":5555}}""")
        // After activation, the same link delivered again through newIntent is claimed.
        controller.newIntent(link)
        // The wait ends once a heartbeat for s1 has been sent. The text checks below rely on it.
        await { "sessions/s1/heartbeat" in panel.paths() }
        val main = controller.get()
        assertEquals("t1", panel.calls.first { it.first == "sessions/claim" }.second.getString("token"))
        assertEquals("SESSÃO ATIVA", main.text(R.id.sessionStatus))
        assertEquals("Sessão autorizada para box12345. Ferramentas ADB liberadas.", main.text(R.id.sessionDescription))
    }

    @Test
    fun endingTheSessionTellsThePanel() {
        val main = activeSession(panel).get()
        main.click(R.id.endSessionButton)
        await { "sessions/s1/end" in panel.paths() }
        // The reason is read from the last recorded call, so the end request must be the latest
        // one.
        assertEquals("mobile_disconnected", panel.calls.last().second.getString("reason"))
        assertEquals("SESSÃO INATIVA", main.text(R.id.sessionStatus))

        // Destroying a second active screen must send end with the reason mobile_closed.
        val closed = activeSession(panel).destroy().get()
        await { panel.calls.last().second.optString("reason") == "mobile_closed" }
        // Reads MainActivity's private networkExecutor field by reflection. Renaming it or moving
        // it off ExecutorService breaks this check, which expects the executor to finish within
        // five seconds of destroy.
        val executor = MainActivity::class.java.getDeclaredField("networkExecutor").apply { isAccessible = true }.get(closed)
        assertTrue((executor as ExecutorService).awaitTermination(5, TimeUnit.SECONDS))
    }

    @Test
    fun toolsAreRefusedWithoutASession() {
        val idle = start()
        for (tool in listOf(R.id.appsCard, R.id.filesCard, R.id.screenshotCard, R.id.telemetryCard, R.id.deviceToolsCard)) {
            idle.click(tool)
            assertEquals("Abra um atendimento pelo painel antes de usar esta ferramenta.", ShadowToast.getTextOfLatestToast())
            // Clearing the toasts lets each card's check see only its own message.
            ShadowToast.reset()
        }
        // None of the five cards started a tool screen.
        assertNull(shadowOf(idle).nextStartedActivity)
        assertTrue(panel.calls.isEmpty())
    }

    @Test
    fun screenCaptureIsShownInADialog() {
        panel.answer("sessions/s1/screenshot", """{"base64":"$PNG"}""")
        val main = activeSession(panel).get()
        main.click(R.id.screenshotCard)
        await { main.text(R.id.workspaceMessage) == "Captura de tela atualizada com sucesso." }
        // The capture appears in a dialog that holds exactly one ImageView with this content
        // description.
        val image = latestDialog()!!.window!!.decorView.allViews().filterIsInstance<ImageView>().single { it.contentDescription == "Tela remota da box" }
        assertTrue(image.drawable != null)
    }

    @Test
    fun memoryIsShownAndFreed() {
        panel.answer("sessions/s1/telemetry", """{"used_mb":1500,"total_mb":2000,"available_mb":500,"usage_percent":75}""")
        panel.answer("sessions/s1/memory/clear", """{"used_mb":900,"total_mb":2000}""")
        val main = activeSession(panel).get()
        main.click(R.id.telemetryCard)
        await { latestDialog() != null }
        // The expected line uses the same format DeviceToolsActivity builds from these fields.
        assertTrue("1500 MB usados de 2000 MB (75%)\n500 MB disponíveis" in latestDialog()!!.window!!.decorView.texts())
        // The dialog's positive button triggers the memory clear, and its 900 of 2000 reply is
        // shown in workspaceMessage.
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { main.text(R.id.workspaceMessage) == "RAM liberada. Agora: 900 MB usados de 2000 MB." }
    }

    @Test
    fun aRefusedToolShowsThePanelsMessage() {
        // A 409 with a message must show that message both as a toast and in workspaceMessage.
        panel.answer("sessions/s1/telemetry", """{"message":"Sessão encerrada pelo painel."}""", status = 409)
        val main = activeSession(panel).get()
        main.click(R.id.telemetryCard)
        await { ShadowToast.getTextOfLatestToast() == "Sessão encerrada pelo painel." }
        assertEquals("Sessão encerrada pelo painel.", main.text(R.id.workspaceMessage))
    }

    @Test
    fun activityAndSessionTabs() {
        val main = activeSession(panel).get()
        main.click(R.id.endSessionButton)
        val navigation = main.view<BottomNavigationView>(R.id.bottomNavigation)
        navigation.selectedItemId = R.id.menu_activity
        // The activity log lists the newest event first, so the end comes before the start.
        val lines = main.text(R.id.workspaceMessage).lines()
        assertTrue(lines[0].endsWith("Sessão encerrada pelo técnico"))
        assertTrue(lines[1].endsWith("Sessão iniciada para box12345"))
        // Switching to the session tab replaces the log with the fixed connection notice.
        navigation.selectedItemId = R.id.menu_session
        assertEquals("A conexão é solicitada exclusivamente pelo painel ControlBox.", main.text(R.id.workspaceMessage))
    }
}
