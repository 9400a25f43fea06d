/*
 * Drives a phone-side support screen where the phone is activated once with a key and a deep-link
 * token then claims a session with the panel. Once claimed, the tool buttons ask the panel for a
 * box's apps, files, console output, screenshot and memory figures. Every panel call runs on the
 * single networkExecutor thread and hands its result back through runOnUiThread, so views,
 * currentSession and activeSession change only on the main thread. The claimed session lives in
 * currentSession and is kept alive by the heartbeat runnable. endSession or onDestroy stops that
 * loop and queues an end call. Tool entry points pass through withActiveSession, and their results
 * and failures land in the workspace card and a 30-entry activity history.
 */
package com.vallatro.supportagent.mobile

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.vallatro.supportagent.mobile.databinding.ActivityMainBinding
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * These three are assigned in onCreate before any listener is attached, so every handler can
     * use them; reading one before onCreate would throw UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityMainBinding
    private lateinit var installation: MobileInstallationStore
    private lateinit var panelApi: ControlBoxPanelApi
    /**
     * One background thread runs every panel call in the order it was queued, so a heartbeat
     * already queued still runs before a later end-session call. It is shut down in onDestroy;
     * calls queued after that, by replies that land late, are dropped.
     */
    private val networkExecutor =
        ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue(), ThreadPoolExecutor.DiscardPolicy())
    /**
     * Bound to the main looper, so heartbeat.run reads currentSession on the same thread that sets
     * and clears it.
     */
    private val heartbeatHandler = Handler(Looper.getMainLooper())
    /**
     * Set together with activeSession when a claim succeeds and cleared together in endSession;
     * withActiveSession needs both, while renderSession looks only at activeSession.
     */
    private var currentSession: MobileSupportSession? = null
    private var activeSession = false
    /**
     * Newest entry first, capped at 30 by recordActivity, touched only on the main thread, and not
     * cleared when a session ends.
     */
    private val activityHistory = ArrayDeque<String>()

    // Keeps the claimed session alive on the panel, repeating every 30 seconds.
    private val heartbeat = object : Runnable {
        override fun run() {
            // With no session the runnable returns without reposting itself, so the loop stops on
            // its own once currentSession is cleared.
            val session = currentSession ?: return
            networkExecutor.execute {
                // Failures are swallowed, so one failed heartbeat does not break the 30-second
                // loop.
                runCatching { panelApi.heartbeat(session.id) }
            }
            // The first run happens right when the session is claimed; each later run is posted 30
            // seconds after the previous one.
            heartbeatHandler.postDelayed(this, 30_000)
        }
    }

    /**
     * The order matters: binding is inflated before listeners reference it, and installation is
     * built before panelApi, which takes it as a constructor argument.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        installation = MobileInstallationStore(this)
        panelApi = ControlBoxPanelApi(this, installation)

        binding.activateButton.setOnClickListener { showActivationDialog() }
        binding.endSessionButton.setOnClickListener { endSession() }
        binding.appsCard.setOnClickListener { openAppsManager() }
        binding.filesCard.setOnClickListener { openFilesManager() }
        binding.screenshotCard.setOnClickListener { captureRemoteScreen() }
        binding.telemetryCard.setOnClickListener { showTelemetry() }
        binding.deviceToolsCard.setOnClickListener { openDeviceTools() }
        binding.refreshButton.setOnClickListener {
            refreshActivationState()
            // The toast appears at once, before the queued validate call has answered.
            Toast.makeText(this, "Status atualizado", Toast.LENGTH_SHORT).show()
        }
        binding.bottomNavigation.setOnItemSelectedListener {
            selectArea(it.itemId)
            // Returning true keeps the tapped item shown as selected.
            true
        }

        // These run before handleLaunchIntent so its "validating" texts overwrite the idle session
        // texts rather than being overwritten by them.
        refreshActivationState()
        renderSession()
        handleLaunchIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent in step with the newest link.
        setIntent(intent)
        handleLaunchIntent(intent)
    }

    private fun showActivationDialog() {
        val input = EditText(this).apply {
            hint = "CBSA-XXXX-XXXX-XXXX-XXXX"
            // The caps flag only shapes the keyboard; the key format in the hint is not checked
            // here and goes to the panel as typed.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            isSingleLine = true
            setPadding(56, 28, 56, 28)
        }

        AlertDialog.Builder(this)
            .setTitle("Ativar Support Agent")
            .setMessage("Use a chave criada pelo administrador no painel ControlBox.")
            .setView(input)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Ativar") { _, _ ->
                activate(input.text?.toString().orEmpty())
            }
            .show()
    }

    /**
     * Rejects blank keys without a call. While the request runs, the button is disabled so a
     * second tap cannot queue another activation. On success the token and license id are stored,
     * and refreshActivationState then queues a validate call behind this one. On failure the
     * button is re-enabled with the panel's error message or a fallback.
     */
    private fun activate(key: String) {
        if (key.isBlank()) {
            Toast.makeText(this, "Informe a chave de ativação.", Toast.LENGTH_SHORT).show()
            return
        }

        binding.activateButton.isEnabled = false
        binding.activateButton.text = "VALIDANDO CHAVE..."
        networkExecutor.execute {
            try {
                val activation = panelApi.activate(key)
                // Saved on the background thread before the UI hop, so isActivated is already true
                // when refreshActivationState runs.
                installation.saveActivation(activation.token, activation.licenseId)
                runOnUiThread {
                    Toast.makeText(this, "Celular ativado com sucesso.", Toast.LENGTH_LONG).show()
                    refreshActivationState()
                    renderSession()
                }
            } catch (error: Exception) {
                runOnUiThread {
                    binding.activateButton.isEnabled = true
                    binding.activateButton.text = "ATIVAR ESTE CELULAR"
                    Toast.makeText(this, error.message ?: "Falha ao ativar.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Local activation decides the button state at once. The panel check only changes the status
     * line, so a failed validate leaves the phone treated as activated.
     */
    private fun refreshActivationState() {
        if (!installation.isActivated()) {
            binding.activationState.text = "Este celular ainda não está autorizado."
            binding.activateButton.isEnabled = true
            binding.activateButton.text = "ATIVAR ESTE CELULAR"
            return
        }

        binding.activationState.text = "Celular autorizado. Validando licença com o painel..."
        binding.activateButton.isEnabled = false
        binding.activateButton.text = "CELULAR ATIVADO"
        networkExecutor.execute {
            try {
                panelApi.validate()
                runOnUiThread {
                    binding.activationState.text = "Celular autorizado e vinculado ao painel."
                }
            } catch (error: Exception) {
                runOnUiThread {
                    binding.activationState.text = "Autorizado localmente. Aguardando conexão com o painel."
                }
            }
        }
    }

    /**
     * Accepts only a URI whose scheme is controlbox-support-mobile and whose host is connect, and
     * whose token query parameter is non-blank after trimming. For example, a token of "  " trims
     * to "" and the link is ignored without any message. A phone that is not activated gets a
     * toast and no panel call.
     */
    private fun handleLaunchIntent(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme != "controlbox-support-mobile" || uri.host != "connect") {
            return
        }

        val sessionToken = uri.getQueryParameter("token")?.trim().orEmpty()
        if (sessionToken.isBlank()) {
            return
        }

        if (!installation.isActivated()) {
            Toast.makeText(this, "Ative este celular antes de aceitar o atendimento.", Toast.LENGTH_LONG).show()
            return
        }

        binding.sessionTitle.text = "Validando solicitação do painel"
        binding.sessionDescription.text = "Conectando de forma segura. Aguarde alguns segundos."
        networkExecutor.execute {
            try {
                val session = panelApi.claimSession(sessionToken)
                runOnUiThread {
                    // The session is stored on the main thread, and removeCallbacks runs before
                    // post so a second claim cannot leave two heartbeat loops running side by
                    // side.
                    currentSession = session
                    activeSession = true
                    heartbeatHandler.removeCallbacks(heartbeat)
                    heartbeatHandler.post(heartbeat)
                    renderSession()
                    binding.sessionDescription.text =
                        "Sessão autorizada para ${session.deviceUuid.take(8)}. Ferramentas ADB liberadas."
                    recordActivity("Sessão iniciada para ${session.deviceUuid.take(8)}")
                    Toast.makeText(this, "Sessão iniciada.", Toast.LENGTH_LONG).show()
                }
            } catch (error: Exception) {
                runOnUiThread {
                    // Restores the session texts that the "validating" messages replaced; a
                    // session that was already active stays in place.
                    renderSession()
                    Toast.makeText(
                        this,
                        error.message ?: "Não foi possível abrir a sessão.",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }
    }

    /**
     * Local state is cleared first, so tools refuse at once and the heartbeat stops. The end call
     * is queued behind any pending panel calls with the reason mobile_disconnected. With no
     * session, only the history entry, re-render and toast happen.
     */
    private fun endSession() {
        val session = currentSession
        currentSession = null
        activeSession = false
        heartbeatHandler.removeCallbacks(heartbeat)
        if (session != null) {
            networkExecutor.execute {
                // A failed end call is ignored; the phone has already dropped the session locally.
                runCatching { panelApi.endSession(session.id, "mobile_disconnected") }
            }
        }
        recordActivity("Sessão encerrada pelo técnico")
        renderSession()
        Toast.makeText(this, "Sessão encerrada. Nenhuma box permanece conectada.", Toast.LENGTH_LONG).show()
    }

    /**
     * Any item id not listed falls through to the session workspace text.
     */
    private fun selectArea(itemId: Int) {
        when (itemId) {
            R.id.menu_apps -> openAppsManager()
            R.id.menu_files -> openFilesManager()
            R.id.menu_console -> openConsole()
            R.id.menu_activity -> showActivity()
            else -> showWorkspace("Sessão", "A conexão é solicitada exclusivamente pelo painel ControlBox.")
        }
    }

    /**
     * Runs action only when both a session object exists and activeSession is true; otherwise it
     * shows a toast and does nothing.
     */
    private fun withActiveSession(action: (MobileSupportSession) -> Unit) {
        val session = currentSession
        if (session == null || !activeSession) {
            Toast.makeText(this, "Abra um atendimento pelo painel antes de usar esta ferramenta.", Toast.LENGTH_LONG).show()
            return
        }
        action(session)
    }

    /**
     * Each of these launchers passes only the session id, under the "session_id" extra, to the
     * screen it starts.
     */
    private fun openAppsManager() {
        withActiveSession { session ->
            startActivity(
                Intent(this, AppManagerActivity::class.java)
                    .putExtra("session_id", session.id),
            )
        }
    }

    private fun openFilesManager() {
        withActiveSession { session ->
            startActivity(
                Intent(this, FileManagerActivity::class.java)
                    .putExtra("session_id", session.id),
            )
        }
    }

    private fun openConsole() {
        withActiveSession { session ->
            startActivity(
                Intent(this, ConsoleActivity::class.java)
                    .putExtra("session_id", session.id),
            )
        }
    }

    private fun openDeviceTools() {
        withActiveSession { session ->
            startActivity(
                Intent(this, DeviceToolsActivity::class.java)
                    .putExtra("session_id", session.id),
            )
        }
    }

    /**
     * The fetch runs off the main thread and only the dialog is posted back; showToolError does
     * its own thread hop, so it can be called from the catch block here.
     */
    private fun showTelemetry() {
        withActiveSession { session ->
            networkExecutor.execute {
                try {
                    val telemetry = panelApi.telemetry(session.id)
                    runOnUiThread { showTelemetryDialog(session, telemetry) }
                } catch (error: Exception) {
                    showToolError("Telemetria", error)
                }
            }
        }
    }

    private fun showTelemetryDialog(session: MobileSupportSession, telemetry: JSONObject) {
        // optInt yields 0 for a missing or non-numeric key, so an empty response shows "0 MB
        // usados de 0 MB (0%)".
        val used = telemetry.optInt("used_mb")
        val total = telemetry.optInt("total_mb")
        val available = telemetry.optInt("available_mb")
        val percent = telemetry.optInt("usage_percent")
        AlertDialog.Builder(this)
            .setTitle("Memória RAM da box")
            .setMessage("$used MB usados de $total MB ($percent%)\n$available MB disponíveis")
            .setNegativeButton("Fechar", null)
            .setPositiveButton("Limpar RAM") { _, _ ->
                networkExecutor.execute {
                    try {
                        // Reports the figures returned by clearMemory rather than the ones shown
                        // in the dialog; the title chosen here selects the RAM icon in
                        // showWorkspace.
                        val updated = panelApi.clearMemory(session.id)
                        runOnUiThread {
                            showWorkspace(
                                "Telemetria de memória",
                                "RAM liberada. Agora: ${updated.optInt("used_mb")} MB usados de ${updated.optInt("total_mb")} MB.",
                            )
                            Toast.makeText(this, "Limpeza de memória concluída.", Toast.LENGTH_LONG).show()
                        }
                    } catch (error: Exception) {
                        showToolError("Limpar RAM", error)
                    }
                }
            }
            .show()
    }

    /**
     * Builds a list of (label, package, icon key) triples from the "apps" array, skipping
     * non-object items and entries whose trimmed package_name is blank. A missing array gives zero
     * items. The label falls back to the package name and the icon key to "app". For example,
     * {"package_name":" com.a ","icon":"store"} becomes ("com.a", "com.a", "store") and is shown
     * as "▰  com.a" over "com.a".
     */
    private fun loadApps() {
        withActiveSession { session ->
            showWorkspace("Apps", "Consultando os aplicativos instalados na box...")
            networkExecutor.execute {
                try {
                    val apps = panelApi.listApps(session.id).optJSONArray("apps")
                    val items = buildList {
                        for (index in 0 until (apps?.length() ?: 0)) {
                            val item = apps?.optJSONObject(index) ?: continue
                            val packageName = item.optString("package_name").trim()
                            if (packageName.isNotBlank()) add(Triple(item.optString("label", packageName), packageName, item.optString("icon", "app")))
                        }
                    }
                    runOnUiThread {
                        showWorkspace("Apps instalados", "${items.size} aplicativos encontrados. Toque em um item para gerenciar.")
                        AlertDialog.Builder(this)
                            .setTitle("Apps da box (${items.size})")
                            .setItems(items.map { "${appIcon(it.third)}  ${it.first}\n${it.second}" }.toTypedArray()) { _, index ->
                                showAppActions(session, items[index].second)
                            }
                            .setNegativeButton("Fechar", null)
                            .show()
                        // Recorded after the dialog is shown, on the main thread like every other
                        // history write.
                        recordActivity("Inventário de apps consultado")
                    }
                } catch (error: Exception) {
                    showToolError("Apps", error)
                }
            }
        }
    }

    /**
     * actions and actionCodes are parallel arrays read with the same index, so they must keep the
     * same order and length: which = 2 shows "Desativar" and sends "disable".
     */
    private fun showAppActions(session: MobileSupportSession, packageName: String) {
        val actions = arrayOf("Forçar parada", "Limpar dados", "Desativar", "Ativar", "Desinstalar para usuário")
        val actionCodes = arrayOf("force_stop", "clear_data", "disable", "enable", "uninstall")
        AlertDialog.Builder(this)
            .setTitle(packageName)
            .setItems(actions) { _, which ->
                showWorkspace("Apps", "Executando ${actions[which].lowercase()}...")
                networkExecutor.execute {
                    try {
                        panelApi.appAction(session.id, actionCodes[which], packageName)
                        runOnUiThread {
                            showWorkspace("Apps", "Ação enviada: ${actions[which]}\n$packageName")
                            recordActivity("${actions[which]}: $packageName")
                        }
                    } catch (error: Exception) {
                        showToolError("Apps", error)
                    }
                }
            }
            .show()
    }

    /**
     * Any other key, including the "app" default from loadApps, maps to the plain bullet.
     */
    private fun appIcon(icon: String): String = when (icon) {
        "youtube" -> "▶"
        "files" -> "▣"
        "shield" -> "🛡"
        "anydesk" -> "◆"
        "store" -> "▰"
        else -> "●"
    }

    private fun loadFiles() {
        withActiveSession { session -> openFileBrowser(session, null) }
    }

    /**
     * Handles two response shapes. If location is "roots", it lists storage roots, keeping only
     * those whose trimmed path is non-blank. Otherwise it lists the entries of one directory.
     * Picking a root or a directory calls this method again with that path, which queues a new
     * fetch and opens a new dialog. The neutral button restarts from the roots with a null path.
     */
    private fun openFileBrowser(session: MobileSupportSession, path: String?) {
        showWorkspace("Arquivos", if (path == null) "Detectando os armazenamentos da box..." else "Abrindo $path...")
        networkExecutor.execute {
            try {
                val response = panelApi.listFiles(session.id, path)
                runOnUiThread {
                    if (response.optString("location") == "roots") {
                        val roots = response.optJSONArray("roots")
                        val values = buildList {
                            for (index in 0 until (roots?.length() ?: 0)) {
                                val item = roots?.optJSONObject(index) ?: continue
                                if (item.optString("path").trim().isNotBlank()) add(item)
                            }
                        }
                        showWorkspace("Armazenamentos", "${values.size} local(is) disponível(is) na box.")
                        AlertDialog.Builder(this)
                            .setTitle("Armazenamentos da box")
                            .setItems(values.map { "▣  ${it.optString("label")}\n${it.optString("path")}" }.toTypedArray()) { _, index ->
                                openFileBrowser(session, values[index].optString("path"))
                            }
                            .setNegativeButton("Fechar", null)
                            .show()
                    } else {
                        // Uses the response's path if present, otherwise the requested path, or an
                        // empty string when the request was for the roots.
                        val currentPath = response.optString("path", path.orEmpty())
                        val entries = response.optJSONArray("entries")
                        val values = buildList {
                            for (index in 0 until (entries?.length() ?: 0)) {
                                val item = entries?.optJSONObject(index) ?: continue
                                if (item.optString("path").isNotBlank()) add(item)
                            }
                        }
                        showWorkspace("Arquivos da box", "${values.size} item(ns) em $currentPath")
                        AlertDialog.Builder(this)
                            .setTitle(currentPath)
                            .setItems(values.map { if (it.optString("type") == "directory") "📁  ${it.optString("name")}" else "📄  ${it.optString("name")}" }.toTypedArray()) { _, index ->
                                val item = values[index]
                                // Picking a non-directory entry only shows its path in the
                                // workspace; nothing is fetched.
                                if (item.optString("type") == "directory") openFileBrowser(session, item.optString("path")) else showWorkspace("Arquivo selecionado", item.optString("path"))
                            }
                            .setNeutralButton("Armazenamentos") { _, _ -> openFileBrowser(session, null) }
                            .setNegativeButton("Fechar", null)
                            .show()
                    }
                    // Logged for both the roots view and a directory view.
                    recordActivity("Navegação de arquivos consultada")
                }
            } catch (error: Exception) {
                showToolError("Arquivos", error)
            }
        }
    }

    /**
     * The command is trimmed and sent as is; this code does no filtering of its own. A blank
     * command closes the dialog without a call. The output joins the non-blank stdout and stderr
     * with a newline, stdout first, and cuts the result to 6000 characters. For example, stdout
     * "ok" with empty stderr shows "ok", and both blank shows the no-output message.
     */
    private fun showConsoleDialog() {
        withActiveSession { session ->
            val input = EditText(this).apply {
                hint = "Ex.: pm list packages"
                inputType = InputType.TYPE_CLASS_TEXT
                isSingleLine = false
                minLines = 3
                setPadding(56, 28, 56, 28)
            }
            AlertDialog.Builder(this)
                .setTitle("Console ADB")
                .setMessage("Somente comandos permitidos pela política do servidor serão executados.")
                .setView(input)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Executar") { _, _ ->
                    val command = input.text?.toString().orEmpty().trim()
                    if (command.isBlank()) return@setPositiveButton
                    showWorkspace("Console ADB", "Executando comando...")
                    networkExecutor.execute {
                        try {
                            val result = panelApi.runConsole(session.id, command)
                            val output = listOf(result.optString("stdout"), result.optString("stderr"))
                                .filter { it.isNotBlank() }
                                .joinToString("\n")
                                .take(6000)
                            runOnUiThread {
                                showWorkspace("Console ADB", output.ifBlank { "Comando concluído sem saída." })
                                // The full command text goes into the history, without the
                                // 6000-character cut applied to the output.
                                recordActivity("Console: $command")
                            }
                        } catch (error: Exception) {
                            showToolError("Console ADB", error)
                        }
                    }
                }
                .show()
        }
    }

    /**
     * A missing "base64" key makes getString throw, bad Base64 makes decode throw, and undecodable
     * bytes make decodeByteArray return null, which is turned into an IllegalStateException. All
     * of these reach showToolError. The bitmap is decoded on the background thread and only
     * attached to a view on the main thread.
     */
    private fun captureRemoteScreen() {
        withActiveSession { session ->
            showWorkspace("Captura remota", "Capturando a tela atual da box...")
            networkExecutor.execute {
                try {
                    val response = panelApi.captureScreenshot(session.id)
                    val bytes = Base64.decode(response.getString("base64"), Base64.DEFAULT)
                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        ?: throw IllegalStateException("A box retornou uma captura inválida.")
                    runOnUiThread {
                        val imageView = ImageView(this).apply {
                            setImageBitmap(bitmap)
                            adjustViewBounds = true
                            contentDescription = "Tela remota da box"
                        }
                        AlertDialog.Builder(this)
                            .setTitle("Captura remota")
                            .setView(imageView)
                            .setPositiveButton("Fechar", null)
                            .show()
                        // This title maps to the tools icon, replacing the camera icon shown while
                        // the capture was running.
                        showWorkspace("Atividade da sessão", "Captura de tela atualizada com sucesso.")
                        recordActivity("Captura de tela realizada")
                    }
                } catch (error: Exception) {
                    showToolError("Captura remota", error)
                }
            }
        }
    }

    private fun showActivity() {
        // Lists entries newest first, one per line; an empty history shows the placeholder text.
        val content = activityHistory.joinToString("\n").ifBlank { "Ainda não há atividade nesta sessão." }
        showWorkspace("Atividade", content)
    }

    private fun recordActivity(message: String) {
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe;
        // the stamp is hours and minutes in the default locale.
        val stamp = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        activityHistory.addFirst("$stamp · $message")
        // After the 31st addFirst, the oldest entry at the tail is dropped, keeping exactly 30.
        while (activityHistory.size > 30) activityHistory.removeLast()
    }

    /**
     * The icon is picked by exact title match, so titles such as "Apps" or "Console ADB" get the
     * tools icon. This touches views and must run on the main thread.
     */
    private fun showWorkspace(title: String, message: String) {
        binding.workspaceTitle.text = title
        binding.workspaceMessage.text = message
        binding.workspaceIcon.setImageResource(when (title) {
            "Sessão" -> R.drawable.ic_controlbox_shield
            "Captura remota" -> R.drawable.ic_camera
            "Telemetria de memória" -> R.drawable.ic_ram
            else -> R.drawable.ic_tools
        })
        binding.workspaceCard.visibility = View.VISIBLE
    }

    /**
     * Posts to the main thread, so catch blocks on the executor thread can call it directly. A
     * null error message falls back to a generic text in the workspace and to "Falha em <tool>" in
     * the toast.
     */
    private fun showToolError(tool: String, error: Exception) {
        runOnUiThread {
            showWorkspace(tool, error.message ?: "Não foi possível concluir a operação.")
            recordActivity("Falha em $tool")
            Toast.makeText(this, error.message ?: "Falha em $tool", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Reads only activeSession and installation, so it can be called after any state change. The
     * end button is disabled and dimmed to 0.45 alpha while no session is active.
     */
    private fun renderSession() {
        binding.sessionStatus.text = if (activeSession) "SESSÃO ATIVA" else "SESSÃO INATIVA"
        binding.sessionStatus.setBackgroundResource(
            if (activeSession) R.drawable.bg_status_active else R.drawable.bg_status_idle,
        )
        binding.sessionTitle.text = if (activeSession) "Conectado com segurança" else "Aguardando solicitação do painel"
        binding.sessionDescription.text = if (activeSession) {
            "A sessão será encerrada automaticamente ao fechar o aplicativo."
        } else if (installation.isActivated()) {
            "Nenhuma box está conectada. Abra uma sessão pelo painel ControlBox para começar."
        } else {
            "Ative este celular antes de iniciar atendimentos pelo painel."
        }
        binding.endSessionButton.isEnabled = activeSession
        binding.endSessionButton.alpha = if (activeSession) 1f else 0.45f
    }

    /**
     * The heartbeat is removed before the end call is queued, so no new heartbeat is queued after
     * this point. The end call is sent with the reason mobile_closed, unlike the
     * mobile_disconnected reason used when the technician ends the session.
     */
    override fun onDestroy() {
        heartbeatHandler.removeCallbacks(heartbeat)
        currentSession?.let {
            networkExecutor.execute {
                runCatching { panelApi.endSession(it.id, "mobile_closed") }
            }
        }
        // The queued session end still runs; the thread then ends instead of holding this screen.
        networkExecutor.shutdown()
        super.onDestroy()
    }
}
