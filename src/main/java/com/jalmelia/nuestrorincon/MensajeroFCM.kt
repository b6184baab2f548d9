/*
 * Sends the device's Firebase messaging token to BASE/api/push together with the WebView session
 * cookie for BASE. Only after a 200 reply is the token stored in the "rincon" preferences as
 * "token|cookieHash", so repeat posts for the same session are skipped. A new cookie or a new
 * token leads to another post. An incoming message only triggers Avisos.revisar.
 */
package com.jalmelia.nuestrorincon

import android.content.Context
import android.webkit.CookieManager
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Guarda el token del teléfono en el servidor para recibir avisos.
class MensajeroFCM : FirebaseMessagingService() {

  override fun onNewToken(token: String) {
    // Clearing the stored key is needed because registrar checks only the cookie suffix; without
    // this, registrar would treat the old token as still registered.
    getSharedPreferences("rincon", MODE_PRIVATE).edit().remove("fcm").apply()
    Thread { runCatching { enviar(this, token) } }.start()
  }

  override fun onMessageReceived(m: RemoteMessage) {
    // Revisa los mensajes al recibir un aviso.
    runCatching { Avisos.revisar(this) }
  }

  companion object {
    fun registrar(ctx: Context) {
      // If there is no cookie for BASE there is no session, so nothing is registered.
      val cookie = runCatching {
        CookieManager.getInstance().getCookie(BASE)
      }.getOrNull() ?: return
      // Si no hay token guardado para esta cookie, pídelo de nuevo.
      val prev = ctx.getSharedPreferences("rincon", MODE_PRIVATE).getString("fcm", "") ?: ""
      // Any stored token for this cookie's hash counts as registered; for example, a stored
      // "abc|-42" matches a cookie whose hash is -42.
      if (prev.endsWith("|" + cookie.hashCode())) return
      runCatching {
        // The token arrives asynchronously, and the post is then made on its own thread so the
        // network call stays off the callback's thread.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { tk ->
          Thread { runCatching { enviar(ctx, tk) } }.start()
        }
      }
    }

    private fun enviar(ctx: Context, token: String) {
      val cookie =
        CookieManager.getInstance().getCookie(BASE) ?: return
      val prefs = ctx.getSharedPreferences("rincon", MODE_PRIVATE)
      val clave = "$token|" + cookie.hashCode()
      if (prefs.getString("fcm", "") == clave) return // ya registrado para esta sesión
      val con = URL("$BASE/api/push").openConnection() as HttpURLConnection
      try {
        con.requestMethod = "POST"
        con.doOutput = true
        con.connectTimeout = 15000
        con.readTimeout = 15000
        con.setRequestProperty("Content-Type", "application/json")
        con.setRequestProperty("Cookie", cookie)
        con.setRequestProperty("X-Rincon-App", "android")
        con.outputStream.use { it.write(JSONObject().put("fcm", token).toString().toByteArray(Charsets.UTF_8)) }
        // Only a 200 reply stores the key; any other code or an exception leaves it unset, so a
        // later call tries again.
        if (con.responseCode == 200) {
          prefs.edit().putString("fcm", clave).apply()
          ServicioAmor.detener(ctx) // ya está registrado
        }
      } finally {
        con.disconnect()
      }
    }
  }
}
