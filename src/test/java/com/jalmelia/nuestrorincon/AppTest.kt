/*
 * Checks start-up and the screen opened by a Pienso en ti notice. The app must create three
 * channels. AmorActivity must remove notification 4, close on a tap and also close by itself when
 * opened without a name.
 */
package com.jalmelia.nuestrorincon

import android.app.Notification
import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AppTest : Prueba() {

    @Test
    fun alArrancarExistenLosTresCanales() {
        assertEquals(setOf("avisos", "llamadas", "servicio"), nm.notificationChannels.map { it.id }.toSet())
    }

    @Test
    fun lluviaQuitaElAvisoYSeCierraAlTocarla() {
        // 4 is the id Avisos uses for the pienso type.
        nm.notify(4, Notification.Builder(app, CANAL_AVISOS).setSmallIcon(R.drawable.ic_corazon).build())
        val actividad = Robolectric.buildActivity(AmorActivity::class.java,
            Intent(app, AmorActivity::class.java).putExtra("nombre", "Ana")).setup().get()
        assertNull(nm.activeNotifications.firstOrNull { it.id == 4 })
        val vista = actividad.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0)
        assertTrue(vista is LluviaView)
        vista.performClick()
        assertTrue(actividad.isFinishing)

        val sola = Robolectric.buildActivity(AmorActivity::class.java).setup().get()
        // Opened with no extras, the activity must finish within 7 seconds of simulated
        // main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertTrue(sola.isFinishing)
    }
}
