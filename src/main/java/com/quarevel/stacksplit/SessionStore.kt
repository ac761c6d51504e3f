package com.quarevel.stacksplit

import android.content.Context

/** The signed-in session, kept in the app's SharedPreferences. Blocking: call it off the main thread. */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    fun load(): Session? {
        // No token means signed out. A missing email loads as an empty string.
        val token = prefs.getString("session", null) ?: return null
        return Session(token, prefs.getString("email", null).orEmpty())
    }

    fun save(session: Session) {
        // commit writes synchronously, so the session is stored by the time save returns.
        prefs.edit().putString("session", session.session).putString("email", session.email).commit()
    }

    fun clear() {
        prefs.edit().clear().commit()
    }
}
