/*
 * Tests the in-app update against the test server: a newer version in app-version.json, accepting
 * the dialog, the download, the hand-off to the system installer and the installer's result
 * broadcast. The tests read Actualizador.progreso and expect -1 when idle and 101 while the
 * installer is open.
 */
package com.jalmelia.nuestrorincon

import android.app.AlertDialog
import android.app.Notification
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInstaller
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ActualizadorTest : Prueba() {

    /**
     * Version 5 must be above the installed one for the dialog to appear. Install permission is
     * granted first, so accepting goes straight to the download.
     */
    private fun aceptarNuevaVersion(): android.app.Activity {
        servir("app-version.json", """{"version":5,"nombre":"2.0"}""")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val actividad = abrir().get()
        esperar { texto(dialogo()).startsWith("Nueva versión 2.0") }
        dialogo()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return actividad
    }

    @Test
    fun descargaYAbreElInstaladorConElArchivo() {
        // 300,000 bytes in a repeating pattern, compared byte for byte at the end after being read
        // back through the content URI.
        val apk = ByteArray(300_000) { it.toByte() }
        java.io.File(carpeta, Actualizador.APK).writeBytes(apk)
        val actividad = aceptarNuevaVersion()
        esperar { shadowOf(actividad).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val instalar = shadowOf(actividad).nextStartedActivity
        assertEquals(ApkArchivo.uri(app), instalar.data)
        // The installer needs read permission on the content URI because it cannot open this app's
        // cache directory.
        assertTrue(instalar.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, app.contentResolver.openInputStream(instalar.data!!)!!.readBytes())
        assertTrue(ShadowDialog.getShownDialogs().any { texto(it as AlertDialog).startsWith("Actualizando…") })
        // con el instalador abierto, el popup pide confirmar y el candado sigue hasta que se cierra
        esperar { texto(dialogo()).endsWith("Toca «Actualizar» en la ventana de Android") }
        assertEquals(101, Actualizador.progreso)
        esperar { dialogo() == null }
        assertEquals(-1, Actualizador.progreso)
    }

    @Test
    fun sinApkTerminaEnErrorYSePuedeReintentar() {
        // No APK is served, so the download gets a 404, and the flow must end in the error dialog
        // and notification 30 with progress reset.
        aceptarNuevaVersion()
        esperar { texto(dialogo()).contains("No se pudo actualizar") }
        assertEquals("No se pudo actualizar", nm.activeNotifications.single { it.id == 30 }.notification.extras.getString("android.title"))
        assertEquals(-1, Actualizador.progreso)
    }

    @Test
    fun estadoDeLaInstalacion() {
        val confirmar = Intent("android.content.pm.action.CONFIRM_INSTALL")
        Actualizador.progreso = 101
        // For pending user action, the confirmation intent carried in EXTRA_INTENT must be started
        // and progress reset.
        Actualizador.Instalado().onReceive(app, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirmar))
        assertEquals(confirmar.action, shadowOf(app).nextStartedActivity.action)
        assertEquals(-1, Actualizador.progreso)

        // Notification 30 is posted first so the test can check that success removes it.
        nm.notify(30, Notification.Builder(app, CANAL_AVISOS).setSmallIcon(R.drawable.ic_corazon).build())
        Actualizador.progreso = 101
        Actualizador.Instalado().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertTrue(nm.activeNotifications.isEmpty())
        assertEquals(-1, Actualizador.progreso)
    }
}
