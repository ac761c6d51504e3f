package com.quarevel.stacksplit

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Puente de TEST: permite inyectar una sesion por broadcast con los extras "token" y "email".
 * Un token vacio o ausente borra la sesion guardada.
 */
class TestSignInReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val store = SessionStore(context)
        // A missing extra becomes empty, so a broadcast without "token" clears the session instead
        // of saving one.
        val token = intent.getStringExtra("token").orEmpty()
        val email = intent.getStringExtra("email").orEmpty()
        // goAsync() mantiene vivo el receiver mientras la sesion se persiste en otro hilo.
        val pending = goAsync()
        Thread {
            try {
                if (token.isEmpty()) store.clear() else store.save(Session(token, email))
            } finally {
                // Called in finally so the broadcast is released even when save or clear throws.
                pending.finish()
            }
        }.start()
    }
}
