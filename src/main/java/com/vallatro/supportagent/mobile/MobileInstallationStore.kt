package com.vallatro.supportagent.mobile

import android.content.Context

/**
 * Keeps this phone's activation (the token and licence id that the panel returned) and the
 * panel's address in SharedPreferences, so both survive restarts.
 */
class MobileInstallationStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    val token: String? get() = preferences.getString(KEY_TOKEN, null)

    val licenseId: String? get() = preferences.getString(KEY_LICENSE_ID, null)

    /** The panel's base address; a setting whose default is the panel stand-in on this machine. */
    val panelUrl: String get() = preferences.getString(KEY_PANEL_URL, null) ?: DEFAULT_PANEL_URL

    fun isActivated(): Boolean = !token.isNullOrBlank()

    fun saveActivation(token: String, licenseId: String) {
        preferences.edit().putString(KEY_TOKEN, token).putString(KEY_LICENSE_ID, licenseId).apply()
    }

    companion object {
        const val PREFERENCES = "controlbox_installation"
        const val KEY_TOKEN = "token"
        const val KEY_LICENSE_ID = "license_id"
        const val KEY_PANEL_URL = "panel_url"
        const val DEFAULT_PANEL_URL = "http://127.0.0.1:8765"
    }
}
