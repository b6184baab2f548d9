package com.jalmelia.nuestrorincon

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Busca versiones nuevas de la app, descarga el APK y lanza el instalador del sistema.
// La revisión en fondo se hace como mucho cada 3h.
object Actualizador {

    const val APK = "nuestro-rincon.apk"

    private var revisadoEn = 0L
    private var esperandoPermiso = false

    fun versionActual(ctx: Context): Long {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        return if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
    }

    // Revisa app-version.json; si hay APK nuevo, ofrece actualizar.
    fun revisar(a: Activity, base: String, apk: String) {
        val ahora = System.currentTimeMillis()
        // No apilar dos actualizaciones: si la descarga ya corre (progreso ≥ 0), no se revisa.
        if (progreso >= 0) return
        if (!esperandoPermiso && ahora - revisadoEn < 30 * 60 * 1000) return // antirrebote 30 min
        revisadoEn = ahora
        Thread {
            try {
                val c = (URL("$base/app-version.json").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10000; readTimeout = 10000; useCaches = false
                }
                val j = try { JSONObject(c.inputStream.bufferedReader().readText()) } finally { c.disconnect() }
                val ultima = j.optLong("version", 0)
                if (ultima <= versionActual(a)) return@Thread
                val nombre = j.optString("nombre", "")
                a.runOnUiThread { if (!a.isFinishing) ofrecer(a, nombre, "$base/$apk") }
            } catch (_: Exception) { /* sin internet: se intenta más tarde */ }
        }.start()
    }

    // Descarga y lanza el instalador del sistema.
    // Si falta el permiso «fuentes desconocidas», se pide y, al volver con el permiso
    // concedido, la instalación sigue sola.
    fun actualizarYa(a: Activity) {
        val url = "$BASE/$APK"
        if (a.packageManager.canRequestPackageInstalls()) {
            instalarConAviso(a, url)
        } else {
            esperandoPermiso = true
            revisadoEn = 0L // en cuanto se conceda, el antirrebote no esconde la nueva versión
            AlertDialog.Builder(a)
                .setMessage("Activa «Permitir de esta fuente» y vuelve: la actualización sigue sola.")
                .setPositiveButton("Ir") { _, _ ->
                    a.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${a.packageName}")))
                }
                .show()
        }
    }

    private fun ofrecer(a: Activity, nombre: String, url: String) {
        // Si el permiso acaba de concederse tras ir a Ajustes, se instala sin diálogo alguno.
        if (esperandoPermiso && a.packageManager.canRequestPackageInstalls()) {
            esperandoPermiso = false
            instalarConAviso(a, url)
            return
        }
        esperandoPermiso = false
        val msg = "Hay una versión nueva de la app. Se instala desde aquí, sin descargar nada aparte."
        AlertDialog.Builder(a)
            .setTitle("Nueva versión $nombre")
            .setMessage(msg)
            .setPositiveButton("Actualizar") { _, _ ->
                if (a.packageManager.canRequestPackageInstalls()) {
                    instalarConAviso(a, url)
                } else {
                    esperandoPermiso = true
                    AlertDialog.Builder(a)
                        .setMessage("Activa «Permitir de esta fuente» y vuelve: la actualización sigue sola.")
                        .setPositiveButton("Ir") { _, _ ->
                            a.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${a.packageName}")))
                        }
                        .show()
                }
            }
            .setNegativeButton("Después", null)
            .show()
    }

    @Volatile var progreso = -1            // -1 inactivo · 0–100 bajando · 101 esperando instalar · -2 error
    private const val CANAL = "actualizaciones"
    private const val AVISO = 30

    private fun canal(ctx: Context): NotificationManager {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CANAL, "Actualizaciones de la app", NotificationManager.IMPORTANCE_DEFAULT))
        return nm
    }

    // Aviso de versión nueva con la app en segundo plano:
    // texto completo expandido y un botón que abre la app directo al diálogo de actualizar.
    fun revisarEnFondo(ctx: Context) {
        if (App.enPrimerPlano || progreso >= 0) return // con la app abierta o ya descargando: la ventana manda
        val prefs = ctx.getSharedPreferences("rincon", Context.MODE_PRIVATE)
        val ahora = System.currentTimeMillis()
        if (ahora - prefs.getLong("actRevisado", 0L) < 3 * 3600_000) return // revisar cada ~3h como mucho
        prefs.edit().putLong("actRevisado", ahora).apply()
        val c = (URL("$BASE/app-version.json").openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000; readTimeout = 10000; useCaches = false
        }
        val j = try {
            JSONObject(c.inputStream.bufferedReader().readText())
        } catch (_: Exception) { return } finally { c.disconnect() } // sin internet: a otra

        val ultima = j.optLong("version", 0)
        if (ultima <= versionActual(ctx)) return
        if (prefs.getLong("actAvisada", 0L) == ultima) return // ya avisada esta versión
        prefs.edit().putLong("actAvisada", ultima).apply()
        val nombre = j.optString("nombre", "")

        val pi = PendingIntent.getActivity(ctx, AVISO,
            Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("actualizar", true),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(ctx, CANAL)
            .setSmallIcon(R.drawable.ic_corazon).setColor(0xFFE8496E.toInt())
            .setContentTitle("Actualización disponible 💗")
            .setContentText("Nuestro Rincón $nombre está listo. Toca para actualizar.")
            .setStyle(Notification.BigTextStyle().bigText(
                "Nuestro Rincón $nombre está listo para instalar, con mejoras nuevas. Toca para actualizar."))
            .setContentIntent(pi)
            .addAction(Notification.Action.Builder(null, "Actualizar", pi).build())
            .setAutoCancel(true).build()
        runCatching { canal(ctx).notify(AVISO, n) }
    }

    // Notificación con el estado de la descarga.
    private fun avisarProgreso(ctx: Context, p: Int) {
        val n = Notification.Builder(ctx, CANAL)
            .setSmallIcon(R.drawable.ic_corazon).setColor(0xFFE8496E.toInt()).setOnlyAlertOnce(true)
        when {
            p >= 0 && p < 101 -> { // descargando
                n.setContentTitle("Descargando actualización").setContentText("$p%")
                    .setProgress(100, p, false).setOngoing(true)
            }
            p == 101 -> { // esperando que el usuario confirme «Actualizar» en el sistema
                n.setContentTitle("Instalando actualización")
                    .setContentText("Confirma «Actualizar» en la ventana de Android")
                    .setProgress(0, 0, true).setOngoing(true)
            }
            else -> { // error
                n.setContentTitle("No se pudo actualizar").setContentText("Revisa tu internet y vuelve a intentarlo")
                    .setAutoCancel(true)
            }
        }
        runCatching { canal(ctx).notify(AVISO, n.build()) }
    }

    fun quitarAviso(ctx: Context): Result<Unit> = runCatching { ctx.getSystemService(NotificationManager::class.java).cancel(AVISO) }

    private fun instalarConAviso(a: Activity, url: String) {
        // El popup muestra el progreso de la descarga y, cuando la confirmación
        // del sistema ya está en pantalla, se cierra solo y suelta el candado.
        val dlg = AlertDialog.Builder(a)
            .setTitle("Actualizando…").setMessage("Descargando 0%").setCancelable(false)
            .show()
        instalar(a, url)
        val h = Handler(Looper.getMainLooper())
        h.post(object : Runnable {
            override fun run() {
                when (val p = progreso) {
                    101 -> { dlg.setMessage("Toca «Actualizar» en la ventana de Android")
                             h.postDelayed({ if (dlg.isShowing) dlg.dismiss(); progreso = -1 }, 4000) }
                    in 0..100 -> { dlg.setMessage("Descargando $p%"); h.postDelayed(this, 300) }
                    -2 -> { if (dlg.isShowing) dlg.dismiss()
                            progreso = -1 // liberar el candado: se puede reintentar
                            AlertDialog.Builder(a).setMessage("No se pudo actualizar. Revisa tu internet e inténtalo otra vez.")
                                .setPositiveButton("OK", null).show() }
                    else -> { // -1: el receptor cerró el progreso (instalación terminada o cancelada)
                              if (dlg.isShowing) dlg.dismiss() }
                }
            }
        })
    }

    private fun instalar(a: Activity, url: String) {
        if (progreso >= 0) return // ya se está descargando o esperando la instalación
        progreso = 0
        Thread {
            try {
                val t = ApkArchivo.archivo(a)
                val c = URL(url).openConnection() as HttpURLConnection
                c.connectTimeout = 15000; c.readTimeout = 30000
                val total = c.contentLengthLong
                c.inputStream.use { inp ->
                    t.outputStream().use { out ->
                        val buf = ByteArray(65536)
                        var bajado = 0L
                        while (true) {
                            val n = inp.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            bajado += n
                            if (total > 0) {
                                val p = (bajado * 100 / total).toInt().coerceAtMost(100)
                                if (p / 5 != progreso / 5) avisarProgreso(a, p) // escribir la notificación al 5%, no a cada tick
                                progreso = p
                            }
                        }
                    }
                }
                // Un APK truncado no se instalaría: se trata como error.
                if (total > 0 && t.length() != total) {
                    throw Exception("descarga incompleta")
                }
                progreso = 101 // bajada completa: a partir de aquí toca la persona
                val intent = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(ApkArchivo.uri(a), "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                a.runOnUiThread { runCatching { a.startActivity(intent) } } // abre el instalador del sistema
                quitarAviso(a)
            } catch (_: Exception) { progreso = -2; avisarProgreso(a, -2) } // el popup avisa del error
        }.start()
    }

    // Estado de la instalación: si el sistema pide confirmación, se muestra su ventana;
    // si no, se quita el aviso. Después se suelta el candado del progreso.
    class Instalado : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            val s = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
            if (s == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                val prompt = @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(prompt)
            } else {
                // instalación terminada o cancelada: quitar el «esperando confirmación»
                quitarAviso(ctx)
            }
            progreso = -1
        }
    }
}
