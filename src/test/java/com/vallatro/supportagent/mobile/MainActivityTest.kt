package com.vallatro.supportagent.mobile

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val panel = FakePanel()

    @After
    fun stopPanel() = panel.close()

    @Test
    fun startShowsTheIdleScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup().get()
        val texts = activity.window.decorView.texts()
        assertTrue("SESSÃO INATIVA" in texts)
        assertTrue("Este celular ainda não está autorizado." in texts)
        val button = activity.findViewById<android.widget.Button>(R.id.activateButton)!!
        assertEquals("ATIVAR ESTE CELULAR", button.text)
        assertTrue(button.isEnabled)
        assertTrue(panel.calls.isEmpty())
    }
}
