/*
 * Tests how partner notices reach the device: polling through Avisos.revisar, push token
 * registration through MensajeroFCM, the periodic RevisionRespaldo job and the ServicioAmor
 * foreground service. The test server writes each POST body to a file, so api/push in the test
 * folder shows whether the app registered and what it sent. The server answers 401 under /api/
 * without a cookie, so most checks call sesion() first.
 */
package com.jalmelia.nuestrorincon

import android.app.Notification
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.webkit.CookieManager
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AvisosTest : Prueba() {

    private val push get() = File(carpeta, "api/push")

    /**
     * The token is only read correctly if the success listener runs before addOnSuccessListener
     * returns; otherwise the empty string comes back.
     */
    private fun token(): String {
        var token = ""
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token = it }
        return token
    }

    private fun aviso(id: Int) = servir("api/avisos", """{"avisos":[{"id":$id,"tipo":"mensaje","de":"Ana","texto":"hola"}]}""")

    @Test
    fun muestraCadaAvisoUnaVezEnSuCanal() {
        servir("api/avisos", """{"avisos":[{"id":7,"tipo":"mensaje","de":"Ana","texto":"¿cenamos?"},
            {"id":8,"tipo":"pienso","de":"Ana"},{"id":9,"tipo":"llamada","de":"Ana"}]}""")
        Avisos.revisar(app) // sin sesión no se pide nada
        assertTrue(nm.activeNotifications.isEmpty())

        sesion()
        Avisos.revisar(app)
        val n = nm.activeNotifications.associate { it.id to it.notification }
        // 2, 3 and 4 are the per-type ids for mensaje, llamada and pienso.
        assertEquals(setOf(2, 3, 4), n.keys)
        assertEquals("¿cenamos?", n[2]!!.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(CANAL_LLAMADAS, n[3]!!.channelId)
        assertEquals(CANAL_AVISOS, n[4]!!.channelId)
        val amor = shadowOf(n[4]!!.fullScreenIntent).savedIntent
        assertEquals(AmorActivity::class.java.name, amor.component!!.className)
        assertEquals("Ana", amor.getStringExtra("nombre"))

        nm.cancelAll()
        // Ids up to 9 are already marked as seen, so this call posts nothing again.
        Avisos.revisar(app)
        servir("api/avisos", "no es JSON")
        // A body that is not JSON makes revisar throw instead of posting anything.
        assertTrue(runCatching { Avisos.revisar(app) }.isFailure)
        assertTrue(nm.activeNotifications.isEmpty())
    }

    @Test
    fun registraElTokenUnaVezPorSesion() {
        sesion()
        assertFalse(Avisos.alInstante(app))
        MensajeroFCM.registrar(app)
        esperar { Avisos.alInstante(app) }
        assertEquals(token(), JSONObject(push.readText()).getString("fcm"))
        // With the file removed, a second registration in the same session must not send again.
        // The half-second sleep gives a background send time to appear.
        push.delete()
        MensajeroFCM.registrar(app)
        Thread.sleep(500)
        assertFalse(push.exists())

        val servicio = Robolectric.setupService(MensajeroFCM::class.java)
        // A new token is sent even though the session has not changed.
        servicio.onNewToken("otro")
        esperar { push.exists() }
        assertEquals("otro", JSONObject(push.readText()).getString("fcm"))
        aviso(1)
        // An incoming push starts a poll, so the mensaje with id 1 shows up as notification 2.
        servicio.onMessageReceived(RemoteMessage())
        assertEquals(listOf(2), nm.activeNotifications.map { it.id })

        // Without the cookie, alInstante has nothing to compare with the saved hash.
        CookieManager.getInstance().removeAllCookies(null)
        assertFalse(Avisos.alInstante(app))
    }

    @Test
    fun laRevisionPeriodicaSeProgramaUnaVezYRevisaTodo() {
        RevisionRespaldo.programar(app)
        // Scheduling twice must still leave exactly one job, with id 11.
        RevisionRespaldo.programar(app)
        val trabajo = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(11, trabajo.id)
        assertEquals(15L * 60 * 1000, trabajo.intervalMillis)
        assertTrue(trabajo.isPersisted && @Suppress("DEPRECATION") trabajo.networkType == JobInfo.NETWORK_TYPE_ANY)

        sesion()
        aviso(3)
        val servicio = Robolectric.setupService(RevisionRespaldo::class.java)
        // JobParameters has no public constructor, so the 13-argument one is called through
        // reflection with job id 11.
        val params = JobParameters::class.java.constructors.single { it.parameterCount == 13 }
            .newInstance(null, null, 11, null, null, null, 0, false, false, false, null, null, null) as JobParameters
        // true means the work goes on in the background until the job reports it is finished,
        // which the next line waits for.
        assertTrue(servicio.onStartJob(params))
        esperar { shadowOf(servicio).isJobFinished }
        assertEquals(listOf(2), nm.activeNotifications.map { it.id })
        // The run is also expected to send the push token.
        esperar { push.exists() }
    }

    @Test
    fun elServicioMuestraConectadosYSeDetieneConPush() {
        sesion()
        MensajeroFCM.registrar(app)
        esperar { Avisos.alInstante(app) }
        // With push already active for this session, the service must show its "Conectados"
        // foreground notification and then stop itself.
        val servicio = Robolectric.buildService(ServicioAmor::class.java).create().startCommand(0, 1).get()
        assertEquals("Conectados 💗", shadowOf(servicio).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        esperar { shadowOf(servicio).isStoppedBySelf }
    }
}
