/*
 * Calls the panel's telemetry, memory-clear and screenshot endpoints for the session. Each reply
 * goes into the memory text, the screen image or the status line. Memory loads once when the
 * screen opens. The other calls run only when their buttons are pressed, each through
 * runPanelCall.
 */
package com.vallatro.supportagent.mobile

import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.widget.ImageView
import android.widget.TextView

/** Box-level tools: its memory (with "Limpar RAM") and a capture of its screen. */
class DeviceToolsActivity : SessionToolActivity("Ferramentas do dispositivo") {
    private lateinit var memory: TextView
    private lateinit var screen: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        memory = TextView(this)
        screen = ImageView(this).apply {
            adjustViewBounds = true
            contentDescription = "Tela remota da box"
        }
        content.addView(button("Memória RAM") { loadMemory() })
        content.addView(button("Limpar RAM") { clearMemory() })
        content.addView(memory)
        content.addView(button("Capturar tela") { captureScreen() })
        content.addView(screen)
        loadMemory()
    }

    private fun loadMemory() {
        // optInt reads missing fields as 0. A reply with used_mb 1500, total_mb 2000,
        // usage_percent 75 and available_mb 500 shows "1500 MB usados de 2000 MB (75%)" and "500
        // MB disponíveis".
        runPanelCall({ panelApi.telemetry(sessionId) }) { telemetry ->
            memory.text = "${telemetry.optInt("used_mb")} MB usados de ${telemetry.optInt("total_mb")} MB " +
                "(${telemetry.optInt("usage_percent")}%)\n${telemetry.optInt("available_mb")} MB disponíveis"
            status.text = "Memória RAM da box"
        }
    }

    private fun clearMemory() {
        runPanelCall({ panelApi.clearMemory(sessionId) }) { updated ->
            memory.text = "RAM liberada. Agora: ${updated.optInt("used_mb")} MB usados de ${updated.optInt("total_mb")} MB."
            status.text = "Limpeza de memória concluída."
        }
    }

    private fun captureScreen() {
        status.text = "Capturando a tela atual da box..."
        runPanelCall({
            // Decoding runs on the background thread. A missing base64 field, bad Base64 or bytes
            // that are not an image all throw, so the default error handler shows the failure
            // instead of a result.
            val bytes = Base64.decode(panelApi.captureScreenshot(sessionId).getString("base64"), Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                ?: throw IllegalStateException("A box retornou uma captura inválida.")
        }) { bitmap ->
            screen.setImageBitmap(bitmap)
            status.text = "Captura de tela atualizada com sucesso."
        }
    }
}
