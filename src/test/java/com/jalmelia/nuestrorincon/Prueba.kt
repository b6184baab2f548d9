package com.jalmelia.nuestrorincon

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import servidor.ServidorRincon

// Base de las pruebas: la app bajo Robolectric contra el servidor de stubs/ sobre una carpeta nueva.
@RunWith(RobolectricTestRunner::class)
abstract class Prueba {
    lateinit var app: Application
    lateinit var carpeta: File
    val nm: NotificationManager get() = app.getSystemService(NotificationManager::class.java)

    @Before
    fun preparar() {
        app = RuntimeEnvironment.getApplication()
        carpeta = Files.createTempDirectory("servidor").toFile()
        ServidorRincon.iniciar(carpeta.toPath(), Path.of("stubs/rincon.p12"))
        olvidarRevision()
        Actualizador::class.java.getDeclaredField("esperandoPermiso").apply { isAccessible = true }.set(null, false)
        Actualizador.progreso = -1
        App.enPrimerPlano = false
    }

    // Actualizador vive lo que el proceso: sin esto, su antirrebote de 30 min pasa de una prueba a otra.
    fun olvidarRevision() = Actualizador::class.java.getDeclaredField("revisadoEn").apply { isAccessible = true }.set(null, 0L)

    // abre la actividad como Android: por defecto la que da el launcher.
    fun abrir(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): ActivityController<Activity> =
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()

    fun web(c: ActivityController<*>) = c.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    fun servir(ruta: String, texto: String) = File(carpeta, ruta).apply { parentFile.mkdirs(); writeText(texto) }

    fun sesion() = CookieManager.getInstance().setCookie(BASE, "sesion=abc123")

    // deja correr el hilo principal (con su reloj) hasta que se cumpla la condición.
    fun esperar(condicion: () -> Boolean) {
        val fin = System.nanoTime() + 15_000_000_000
        while (!condicion()) {
            check(System.nanoTime() < fin) { "la condición no se cumplió" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    fun dialogo(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    fun texto(d: AlertDialog?) = d?.let { "${shadowOf(it).title}|${shadowOf(it).message}" } ?: ""
}
