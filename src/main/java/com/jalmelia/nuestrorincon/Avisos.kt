/*
 * Polls the server's /api/avisos list with the WebView's session cookie for BASE and turns each
 * unseen entry into a system notification. revisar reads the highest id already shown from the
 * "rincon" preferences and keeps only newer entries. It posts one notification per known type
 * under that type's fixed id and then saves the new maximum. alInstante compares the saved "fcm"
 * value with a hash of the current cookie. Both return at once when there is no cookie.
 */
package com.jalmelia.nuestrorincon

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Avisos de la pareja: mensajes, Pienso en ti, turnos de juego, fechas y llamadas.
object Avisos {

    // id de la notificación de cada tipo; AmorActivity quita la 4.
    private val ID = mapOf("mensaje" to 2, "llamada" to 3, "pienso" to 4, "turno" to 5, "fecha" to 6)

    /**
     * A failure inside CookieManager is treated the same as having no cookie.
     */
    private fun cookie(): String? = runCatching { CookieManager.getInstance().getCookie(BASE) }.getOrNull()

    // true si FCM ya entrega los avisos al instante para esta sesión.
    fun alInstante(ctx: Context): Boolean {
        val cookie = cookie() ?: return false
        val fcm = ctx.getSharedPreferences("rincon", Context.MODE_PRIVATE).getString("fcm", "") ?: ""
        // True only when the saved value ends in "|" plus this cookie's hashCode, so any change of
        // cookie makes it false.
        return fcm.endsWith("|" + cookie.hashCode())
    }

    // Trae los avisos nuevos de la pareja y muestra cada uno una sola vez.
    fun revisar(ctx: Context) {
        val cookie = cookie() ?: return
        val c = (URL("$BASE/api/avisos").openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 15000; useCaches = false
            setRequestProperty("Cookie", cookie)
            setRequestProperty("X-Rincon-App", "android")
        }
        // The connection is closed even when reading or parsing throws. Errors such as a body that
        // is not JSON reach the caller.
        val lista = try {
            JSONObject(c.inputStream.bufferedReader().readText()).getJSONArray("avisos")
        } finally { c.disconnect() }
        val avisos = List(lista.length()) { lista.getJSONObject(it) }
        val prefs = ctx.getSharedPreferences("rincon", Context.MODE_PRIVATE)
        val visto = prefs.getLong("avisoVisto", 0L)
        // Ids are treated as increasing: with visto 8 and ids 7, 9 and 10, only 9 and 10 are
        // shown.
        val nuevos = avisos.filter { it.getLong("id") > visto }
        if (nuevos.isEmpty()) return
        val nm = ctx.getSystemService(NotificationManager::class.java)
        for (a in nuevos) {
            val tipo = a.optString("tipo")
            // Unknown types get no notification but still count toward the maximum saved below.
            val id = ID[tipo] ?: continue
            val de = a.optString("de")
            // Calls use their own channel, and every other type shares the general one.
            val n = Notification.Builder(ctx, if (tipo == "llamada") CANAL_LLAMADAS else CANAL_AVISOS)
                .setSmallIcon(R.drawable.ic_corazon).setColor(0xFFE8496E.toInt()).setAutoCancel(true)
            when (tipo) {
                "pienso" -> {
                    // The request code is the notification id, so each type keeps its own
                    // PendingIntent, and FLAG_UPDATE_CURRENT refreshes the nombre extra for a
                    // later aviso of the same type.
                    val pi = PendingIntent.getActivity(ctx, id,
                        Intent(ctx, AmorActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("nombre", de),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    // The full-screen intent lets AmorActivity open directly instead of waiting
                    // for a tap.
                    n.setContentTitle("$de está pensando en ti 💗").setContentIntent(pi).setFullScreenIntent(pi, true)
                }
                "llamada" -> n.setContentTitle("$de te está llamando").setCategory(Notification.CATEGORY_CALL)
                    .setContentIntent(abrirApp(ctx, id))
                else -> n.setContentTitle(de).setContentText(a.optString("texto")).setContentIntent(abrirApp(ctx, id))
            }
            // Reusing the per-type id replaces the earlier notification of that type, so two new
            // messages leave only the last one showing.
            nm.notify(id, n.build())
        }
        // This is saved only after every notification is posted. If one entry throws, for example
        // because it has no id, the same avisos come back on the next call.
        prefs.edit().putLong("avisoVisto", nuevos.maxOf { it.getLong("id") }).apply()
    }

    /**
     * Tapping a notification of any type except pienso opens the main screen.
     */
    private fun abrirApp(ctx: Context, id: Int): PendingIntent = PendingIntent.getActivity(ctx, id,
        Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}
