package dk.welrodor.app.data

import android.app.Application
import android.content.Context
import dk.welrodor.app.BuildConfig

/** Login, serveradresse, cache og indstillinger, gemt på tværs af app-starter. */
class SessionStore(app: Application) {
    private val prefs = app.getSharedPreferences("session", Context.MODE_PRIVATE)

    var baseUrl: String
        get() = prefs.getString("baseUrl", null) ?: BuildConfig.DEFAULT_BASE_URL
        set(v) = prefs.edit().putString("baseUrl", v.trim().trimEnd('/')).apply()
    var token: String?
        get() = prefs.getString("token", null)
        set(v) = prefs.edit().putString("token", v).apply()
    var lastUsername: String
        get() = prefs.getString("lastUsername", null) ?: ""
        set(v) = prefs.edit().putString("lastUsername", v).apply()
    var cache: String?
        get() = prefs.getString("cache", null)
        set(v) = prefs.edit().putString("cache", v).apply()
    var remindersEnabled: Boolean
        get() = prefs.getBoolean("remindersEnabled", false)
        set(v) = prefs.edit().putBoolean("remindersEnabled", v).apply()
    var theme: String
        get() = prefs.getString("theme", null) ?: "light"
        set(v) = prefs.edit().putString("theme", v).apply()

    /** Glem login og cache; serveradressen bliver. */
    fun clearSession() = prefs.edit().remove("token").remove("cache").apply()
}
