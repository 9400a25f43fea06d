package com.vallatro.supportagent.mobile

import android.graphics.Typeface
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The frame that the session tool screens share: the session from the "session_id" extra, the
 * panel client, one background thread for panel calls, and views made in code (a title, a status
 * line and a content column that each screen fills).
 */
abstract class SessionToolActivity(private val screenTitle: String) : AppCompatActivity() {
    protected lateinit var panelApi: ControlBoxPanelApi
    protected lateinit var sessionId: String
    protected lateinit var status: TextView
    protected lateinit var content: LinearLayout
    // Shut down in onDestroy; calls queued after that, by replies that land late, are dropped.
    private val networkExecutor =
        ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue(), ThreadPoolExecutor.DiscardPolicy())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sessionId = intent.getStringExtra("session_id").orEmpty()
        panelApi = ControlBoxPanelApi(this, MobileInstallationStore(this))
        status = TextView(this).apply { setPadding(0, 16, 0, 16) }
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val title = TextView(this).apply {
            text = screenTitle
            textSize = 20f
            setTypeface(typeface, Typeface.BOLD)
        }
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
            addView(title)
            addView(status)
            addView(content)
        }
        setContentView(ScrollView(this).apply { addView(column) })
    }

    /** Runs a panel call on the background thread and hands its result to the UI thread. */
    protected fun <T> runPanelCall(
        call: () -> T,
        onError: (Exception) -> Unit = ::showError,
        onResult: (T) -> Unit,
    ) {
        networkExecutor.execute {
            try {
                val result = call()
                runOnUiThread { onResult(result) }
            } catch (error: Exception) {
                runOnUiThread { onError(error) }
            }
        }
    }

    protected fun showError(error: Exception) {
        val message = error.message ?: "Não foi possível concluir a operação."
        status.text = message
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    protected fun button(label: String, onClick: () -> Unit) =
        MaterialButton(this).apply {
            text = label
            setOnClickListener { onClick() }
        }

    override fun onDestroy() {
        networkExecutor.shutdown()
        super.onDestroy()
    }
}
