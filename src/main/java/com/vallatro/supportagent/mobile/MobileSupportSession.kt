package com.vallatro.supportagent.mobile

// ─────────────────────────────────────────────────────────────────────────────
// Session state
// ─────────────────────────────────────────────────────────────────────────────

data class MobileSupportSession(
    val id:         String,
    val deviceUuid: String,
    val host:       String,
    val port:       Int,
)
