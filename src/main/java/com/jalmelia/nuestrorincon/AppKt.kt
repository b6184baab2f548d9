@file:JvmName("AppKt")

package com.jalmelia.nuestrorincon

const val BASE = "https://rincon.example"
const val CANAL_AVISOS = "avisos"       // mensajes, Pienso en ti, turnos y fechas
const val CANAL_LLAMADAS = "llamadas"   // llamadas de la pareja: tono y vibración de llamada real
const val CANAL_SERVICIO = "servicio"   // conexión con la pareja (silencioso)
val LATIDO = longArrayOf(0, 80, 60, 80, 60, 200)  // du-dum… du-dum + pausa
