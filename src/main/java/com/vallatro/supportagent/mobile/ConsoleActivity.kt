/*
 * Sends a command typed on the phone to the box through the panel's console call and shows what it
 * printed. The input field, the run button and the output view go into the content column that
 * SessionToolActivity builds. Each run goes through runPanelCall.
 */
package com.vallatro.supportagent.mobile

import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.TextView

/** The box's ADB console: runs one command at a time that the panel's policy allows. */
class ConsoleActivity : SessionToolActivity("Console ADB") {
    private lateinit var input: EditText
    private lateinit var output: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        input = EditText(this).apply {
            hint = "Ex.: pm list packages"
            inputType = InputType.TYPE_CLASS_TEXT
            isSingleLine = false
            minLines = 3
        }
        output = TextView(this).apply {
            typeface = Typeface.MONOSPACE
            setTextIsSelectable(true)
        }
        status.text = "Somente comandos permitidos pela política do servidor serão executados."
        content.addView(input)
        content.addView(button("Executar") { run() })
        content.addView(output)
    }

    private fun run() {
        // Trimming means a command of spaces only counts as blank, and spaces around a command
        // never reach the panel.
        val command = input.text?.toString().orEmpty().trim()
        // A blank command sends nothing.
        if (command.isBlank()) return
        status.text = "Executando comando..."
        // stdout comes first and stderr after it. The joined text keeps only its first 6000
        // characters, so a long listing shows just its start.
        runPanelCall({ panelApi.runConsole(sessionId, command) }) { result ->
            // Blank streams are dropped before joining.
            val text = listOf(result.optString("stdout"), result.optString("stderr"))
                .filter { it.isNotBlank() }
                .joinToString("\n")
                .take(6000)
            // When both streams were blank, this fixed message shows instead of an empty view.
            output.text = text.ifBlank { "Comando concluído sem saída." }
            status.text = "Console: $command"
        }
    }
}
