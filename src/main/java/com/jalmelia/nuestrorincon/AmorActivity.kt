/*
 * Shows a full-screen activity that wakes the screen, appears over the lock screen, cancels
 * notification 4 and hosts a LluviaView whose callback closes the activity.
 */
package com.jalmelia.nuestrorincon

import android.app.Activity
import android.app.NotificationManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager

// Lluvia 💗 a pantalla completa: enciende la pantalla y se muestra por encima del lock screen.
class AmorActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 27 added these activity methods; older versions get the same effect through the
        // deprecated window flags.
        if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true) }
        else @Suppress("DEPRECATION") window.addFlags(
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        getSystemService(NotificationManager::class.java).cancel(4)
        // Falls back to "Tu amor" when the launching intent has no "nombre" extra.
        val nombre = intent.getStringExtra("nombre") ?: "Tu amor"
        setContentView(LluviaView(this, nombre) { finish() })
    }
}
