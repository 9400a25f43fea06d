/*
 * Lists the apps installed on the session's box through the panel, shows each one as a row with
 * its label, package and icon, and sends the chosen action for an app. loadApps rebuilds the list
 * from the panel's answer, keeping the existing RemoteApp for each package that is already known.
 * renderApps then redraws every row and asks for each app's icon once. An icon's answer redraws
 * only the row whose tag is that app. Every call goes through runPanelCall, so results reach the
 * UI thread.
 */
package com.vallatro.supportagent.mobile

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Base64
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

/**
 * Label and icon state can change because the same object is kept across reloads. iconRequested
 * records that the icon call was already queued for this app.
 */
private data class RemoteApp(
    var label: String,
    val packageName: String,
    val icon: String,
    var iconBase64: String? = null,
    var iconRequested: Boolean = false,
)

/** The box's apps: a tap on a row offers the panel's app actions, and the list reloads after one. */
class AppManagerActivity : SessionToolActivity("Apps da box") {
    private val rows by lazy { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL } }
    private var apps = listOf<RemoteApp>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        content.addView(rows)
        loadApps()
    }

    private fun loadApps() {
        status.text = "Consultando os aplicativos instalados na box..."
        runPanelCall({ panelApi.listApps(sessionId).optJSONArray("apps") }) { array ->
            apps = buildList {
                // optJSONArray gives null when "apps" is missing, so the loop runs zero times and
                // the status reports 0 apps.
                for (index in 0 until (array?.length() ?: 0)) {
                    val item = array?.optJSONObject(index) ?: continue
                    val packageName = item.optString("package_name").trim()
                    if (packageName.isBlank()) continue
                    // The package name is shown as the label only when the "label" key is absent.
                    val label = item.optString("label", packageName)
                    // An app already listed is updated in place, so its icon is not asked again.
                    add(
                        apps.find { it.packageName == packageName }?.also { it.label = label }
                            ?: RemoteApp(label, packageName, item.optString("icon", "app")),
                    )
                }
            }
            status.text = "${apps.size} aplicativos encontrados. Toque em um item para gerenciar."
            renderApps()
        }
    }

    private fun renderApps() {
        rows.removeAllViews()
        for (app in apps) {
            rows.addView(TextView(this).apply {
                text = "${app.label}\n${app.packageName}"
                tag = app
                gravity = Gravity.CENTER_VERTICAL
                compoundDrawablePadding = 24
                setPadding(0, 16, 0, 16)
                setCompoundDrawablesWithIntrinsicBounds(iconOf(app), null, null, null)
                setOnClickListener { showAppActions(app) }
            })
            // The flag is set before the call, so later redraws from reloads never queue a second
            // request. A failed request is not retried, because the flag stays true.
            if (!app.iconRequested) {
                app.iconRequested = true
                // A missing icon keeps the generic one; it is not an error worth showing.
                runPanelCall({ panelApi.appIcon(sessionId, app.packageName).optString("base64") }, {}) {
                    app.iconBase64 = it
                    // Only this app's row changes; the row shown now is found by its tag.
                    rows.findViewWithTag<TextView>(app)?.setCompoundDrawablesWithIntrinsicBounds(iconOf(app), null, null, null)
                }
            }
        }
    }

    /**
     * Base64 errors are caught and turned into null, and bitmap decoding also gives null for bytes
     * it cannot read. Both cases, like an icon not yet received, fall back to ic_apk.
     */
    private fun iconOf(app: RemoteApp): Drawable? {
        val bitmap = app.iconBase64?.let {
            runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull()
        }?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        return if (bitmap != null) BitmapDrawable(resources, bitmap) else ContextCompat.getDrawable(this, R.drawable.ic_apk)
    }

    private fun showAppActions(app: RemoteApp) {
        // actions and actionCodes are matched by index, in MainActivity's order.
        val actions = arrayOf("Forçar parada", "Limpar dados", "Desativar", "Ativar", "Desinstalar para usuário")
        val actionCodes = arrayOf("force_stop", "clear_data", "disable", "enable", "uninstall")
        AlertDialog.Builder(this)
            .setTitle(app.packageName)
            .setItems(actions) { _, which ->
                status.text = "Executando ${actions[which].lowercase()}..."
                runPanelCall({ panelApi.appAction(sessionId, actionCodes[which], app.packageName) }) {
                    Toast.makeText(this, "Ação enviada: ${actions[which]}", Toast.LENGTH_SHORT).show()
                    // The list is reloaded after the action so the change on the box shows, while
                    // the reused objects keep their icons.
                    loadApps()
                }
            }
            .show()
    }
}
