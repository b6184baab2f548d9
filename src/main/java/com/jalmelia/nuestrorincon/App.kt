package com.jalmelia.nuestrorincon

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioAttributes
import android.media.RingtoneManager

const val BASE = "https://rincon.example"
const val CANAL_AVISOS = "avisos"       // mensajes, Pienso en ti, turnos y fechas
const val CANAL_LLAMADAS = "llamadas"   // llamadas de la pareja: tono y vibración de llamada real
const val CANAL_SERVICIO = "servicio"   // conexión con la pareja (silencioso)
val LATIDO = longArrayOf(0, 80, 60, 80, 60, 200)  // du-dum… du-dum + pausa

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CANAL_AVISOS, "Mensajes y avisos", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Mensajes, Pienso en ti, turnos de juego y fechas"
            enableVibration(true); vibrationPattern = LATIDO
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
        })
        // Las llamadas suenan y vibran como una llamada entrante real.
        nm.createNotificationChannel(NotificationChannel(CANAL_LLAMADAS, "Llamadas", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Cuando tu pareja te llama"
            enableVibration(true); vibrationPattern = longArrayOf(0, 900, 600, 900, 600)
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
        })
        nm.createNotificationChannel(NotificationChannel(CANAL_SERVICIO, "Conexión con tu pareja", NotificationManager.IMPORTANCE_MIN).apply {
            description = "Mantiene la app atenta a tu pareja"
            setShowBadge(false)
        })
    }

    companion object {
        // revisarEnFondo solo avisa cuando esto es false (la app en segundo plano)
        @Volatile var enPrimerPlano = false
    }
}
