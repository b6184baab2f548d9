/*
 * Tests the main screen: the WebView's page and settings, the foreground flag, the pending job 11,
 * the update offer with its debounce and install permission, the background update notification,
 * and the audio outputs the page reads through SalidasAudio. Each test starts from a fresh server
 * folder from Prueba, so app-version.json and the APK exist only when a test writes them.
 */
package com.jalmelia.nuestrorincon

import android.app.job.JobScheduler
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

class MainActivityTest : Prueba() {

    @Test
    fun muestraLaWebYArrancaLasRevisiones() {
        val c = abrir()
        val web = web(c)
        assertEquals(BASE, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(App.enPrimerPlano)
        // Job 11 must already be pending once the screen is open.
        assertNotNull(app.getSystemService(JobScheduler::class.java).getPendingJob(11))
        c.pause()
        assertFalse(App.enPrimerPlano)
    }

    @Test
    fun ofreceSoloUnaVersionMasNueva() {
        servir("app-version.json", """{"version":1,"nombre":"1.0"}""")
        abrir()
        // There is no condition to wait for when no dialog should appear, so the test gives the
        // background check a fixed second and then runs the looper.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(dialogo())

        servir("app-version.json", """{"version":2,"nombre":"1.1"}""")
        // Clears the 30-minute debounce so the second opening checks again.
        olvidarRevision()
        val c = abrir()
        esperar { texto(dialogo()).startsWith("Nueva versión 1.1") }
        // sin permiso para instalar: se pide, y al volver con él concedido sigue sola.
        dialogo()!!.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        esperar { texto(dialogo()).contains("Permitir de esta fuente") }
        // The APK is served only once the permission prompt is showing.
        servir(Actualizador.APK, "apk")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Pausing and resuming is when the flow must notice the granted permission and start the
        // installer by itself.
        c.pause().resume()
        esperar { shadowOf(c.get()).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
    }

    @Test
    fun avisoEnFondoUnaVezYSuBotonActualiza() {
        servir("app-version.json", """{"version":2,"nombre":"1.1"}""")
        // While the app is in the foreground, no background notification may be posted.
        App.enPrimerPlano = true
        Actualizador.revisarEnFondo(app)
        assertTrue(nm.activeNotifications.isEmpty())
        App.enPrimerPlano = false
        Actualizador.revisarEnFondo(app)
        val aviso = nm.activeNotifications.single { it.id == 30 }.notification
        assertEquals("Actualización disponible 💗", aviso.extras.getString("android.title"))
        nm.cancelAll()
        // With actRevisado removed, the next call can only be held back because this version was
        // already announced.
        app.getSharedPreferences("rincon", 0).edit().remove("actRevisado").commit()
        Actualizador.revisarEnFondo(app) // la misma versión no se avisa otra vez
        servir("app-version.json", """{"version":3,"nombre":"1.2"}""")
        Actualizador.revisarEnFondo(app) // ni una nueva antes de 3 h
        assertTrue(nm.activeNotifications.isEmpty())

        // With the version file gone, opening the action's saved intent must still lead to the
        // install permission prompt.
        java.io.File(carpeta, "app-version.json").delete()
        abrir(shadowOf(aviso.actions[0].actionIntent).savedIntent)
        assertTrue(texto(dialogo()).contains("Permitir de esta fuente"))
    }

    @Test
    fun laPaginaEligeLaSalidaYSeEnteraDeLosCambios() {
        val am = app.getSystemService(AudioManager::class.java)
        // Builds an audio device of the given type with Robolectric's builder.
        val dispositivo = { tipo: Int -> AudioDeviceInfoBuilder.newBuilder().setType(tipo).build() }
        val cable = dispositivo(AudioDeviceInfo.TYPE_WIRED_HEADSET)
        shadowOf(am).setAvailableCommunicationDevices(listOf(
            dispositivo(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), dispositivo(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), cable))
        // The headset is also a connected output, and the test expects it to be reported as the
        // current choice.
        shadowOf(am).addOutputDevice(cable, false)
        val c = abrir()
        val salidas = shadowOf(web(c)).getJavascriptInterface("SalidasAudio") as SalidasAudio

        // empezar(false) must make the headset the communication device, and the options must keep
        // the order earpiece, speaker, headset.
        salidas.empezar(false)
        val estado = JSONObject(salidas.json())
        assertEquals("audifonos", estado.getString("actual"))
        assertEquals("auricular,parlante,audifonos",
            (0 until 3).joinToString(",") { estado.getJSONArray("opciones").getJSONObject(it).getString("tipo") })
        assertEquals(cable, am.communicationDevice)

        shadowOf(am).removeAvailableCommunicationDevice(cable, false)
        // Unplugging the headset must dispatch the salidasaudio event to the page and fall back to
        // the earpiece.
        shadowOf(am).removeOutputDevice(cable, true)
        esperar { shadowOf(web(c)).lastEvaluatedJavascript?.contains("salidasaudio") == true }
        assertEquals("auricular", JSONObject(salidas.json()).getString("actual"))
    }
}
