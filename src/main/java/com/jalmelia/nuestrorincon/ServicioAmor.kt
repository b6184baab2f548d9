package com.jalmelia.nuestrorincon

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

// ServicioAmor: servicio en primer plano con notificación fija que revisa en segundo plano los
// avisos de la pareja y las actualizaciones.

class ServicioAmor : Service() {

    @Volatile private var hilo: Thread? = null
    @Volatile private var vivo = false

    private fun bucle() {
        val poder = getSystemService(PowerManager::class.java)
        while (vivo) {
            // Sampled before the round, so the pause matches the screen state at its start.
            val interactivo = poder.isInteractive
            // Each step is wrapped so one failure doesn't end the loop.
            runCatching { Avisos.revisar(this) }
            runCatching { MensajeroFCM.registrar(this) }
            // si los avisos ya llegan al instante, el servicio no hace falta y se detiene.
            if (Avisos.alInstante(this)) { stopSelf(); break }
            // revisa actualizaciones en segundo plano.
            runCatching { Actualizador.revisarEnFondo(this) }
            // pantalla apagada → revisa con menos frecuencia.
            try { Thread.sleep(if (interactivo) 6000L else 15000L) } catch (e: InterruptedException) {}
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notif = Notification.Builder(this, CANAL_SERVICIO)
            .setSmallIcon(R.drawable.ic_corazon)
            .setContentTitle("Conectados 💗")
            .setContentText("Te aviso cuando tu pareja piense en ti")
            .setContentIntent(PendingIntent.getActivity(this, 0,
                Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE))
            .setOngoing(true)
            .build()
        // En Android 14+ declaramos el tipo SPECIAL_USE.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(ID_SERVICIO, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(ID_SERVICIO, notif)
        }
        activo = this // referencia al servicio que corre
        // START_STICKY can call this again, and vivo keeps it to a single loop thread.
        if (!vivo) {
            vivo = true
            // Daemon, so it never keeps the process alive by itself.
            hilo = Thread { bucle() }.apply { isDaemon = true; start() }
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        vivo = false
        // Only this instance is cleared, in case a newer one already replaced it.
        if (activo === this) activo = null
        // Interrupting wakes the sleep so the loop sees vivo false without waiting up to 15
        // seconds.
        hilo?.interrupt()
        super.onDestroy()
    }

    companion object {
        private const val ID_SERVICIO = 1
        // Referencia al servicio mientras corre.
        @Volatile private var activo: ServicioAmor? = null

        // programa la revisión de respaldo y registra FCM; el servicio en primer plano no se
        // arranca: si corría, se detiene.
        fun iniciar(ctx: Context) {
            RevisionRespaldo.programar(ctx)
            runCatching { MensajeroFCM.registrar(ctx) }
            // Stopping is deliberate: background checks rely on RevisionRespaldo and FCM.
            detener(ctx)
        }

        fun detener(ctx: Context) {
            runCatching { ctx.stopService(Intent(ctx, ServicioAmor::class.java)) }
        }
    }
}
