package com.vallatro.supportagent.mobile

/**
 * Holds one remote file entry by name, path and type string; all three fields stay fixed after
 * creation.
 */
private data class RemoteFile(
    val name: String,
    val path: String,
    val type: String,
)
