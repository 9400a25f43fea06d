package com.vallatro.supportagent.mobile

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Holds one remote file entry by name, path and type string; all three fields stay fixed after
 * creation.
 */
private data class RemoteFile(
    val name: String,
    val path: String,
    val type: String,
)

/**
 * The box's files: the storage roots first, then one directory at a time. A directory opens, a
 * file shows its path; "Voltar" goes up to the parent and "Armazenamentos" back to the roots.
 */
class FileManagerActivity : SessionToolActivity("Arquivos da box") {
    private val rows by lazy { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL } }
    /** The directory shown, or null while the roots are shown. */
    private var currentPath: String? = null
    private var rootPaths = listOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        content.addView(button("Voltar") { goUp() })
        content.addView(button("Armazenamentos") { open(null) })
        content.addView(rows)
        open(null)
    }

    private fun goUp() {
        val path = currentPath ?: return
        open(if (path in rootPaths) null else path.substringBeforeLast('/').ifBlank { null })
    }

    private fun open(path: String?) {
        status.text = if (path == null) "Detectando os armazenamentos da box..." else "Abrindo $path..."
        runPanelCall({ panelApi.listFiles(sessionId, path) }) { response ->
            // The panel answers with either the storage roots (location "roots") or the contents
            // of one directory; roots are shown as directories.
            val roots = response.optString("location") == "roots"
            val array = response.optJSONArray(if (roots) "roots" else "entries")
            val files = buildList {
                for (index in 0 until (array?.length() ?: 0)) {
                    val item = array?.optJSONObject(index) ?: continue
                    // Rows without a path are skipped because they cannot be opened.
                    val itemPath = item.optString("path")
                    if (itemPath.isBlank()) continue
                    add(
                        if (roots) RemoteFile(item.optString("label"), itemPath, "directory")
                        else RemoteFile(item.optString("name"), itemPath, item.optString("type")),
                    )
                }
            }
            if (roots) {
                rootPaths = files.map { it.path }
                currentPath = null
                status.text = "${files.size} local(is) disponível(is) na box."
            } else {
                currentPath = response.optString("path", path.orEmpty())
                status.text = "${files.size} item(ns) em $currentPath"
            }
            rows.removeAllViews()
            for (file in files) {
                rows.addView(TextView(this).apply {
                    text = if (file.type == "directory") "📁  ${file.name}" else "📄  ${file.name}"
                    setPadding(0, 16, 0, 16)
                    setOnClickListener { if (file.type == "directory") open(file.path) else status.text = file.path }
                })
            }
        }
    }
}
