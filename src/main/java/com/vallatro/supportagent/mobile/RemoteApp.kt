package com.vallatro.supportagent.mobile

/**
 * Label and icon data stay mutable so an entry can be updated in place; iconRequested marks
 * whether its icon was already asked for.
 */
private data class RemoteApp(
    var label: String,
    val packageName: String,
    val icon: String,
    var iconBase64: String? = null,
    var iconRequested: Boolean = false,
)
