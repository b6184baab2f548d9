package com.jalmelia.nuestrorincon

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

// Pantalla principal: la web de Nuestro Rincón, con la salida de audio de las llamadas a su alcance.
class MainActivity : Activity() {

    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = WebViewClient() // las páginas y la cookie de sesión se quedan en la app
        // la página lee SalidasAudio.json() cuando recibe el evento «salidasaudio».
        val salidas = SalidasAudio(this) {
            runOnUiThread { web.evaluateJavascript("window.dispatchEvent(new Event('salidasaudio'))", null) }
        }
        web.addJavascriptInterface(salidas, "SalidasAudio")
        setContentView(web)
        web.loadUrl(BASE)
        ServicioAmor.iniciar(this)
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        if (intent.getBooleanExtra("actualizar", false)) Actualizador.actualizarYa(this)
    }

    // el botón «Actualizar» del aviso en segundo plano.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra("actualizar", false)) Actualizador.actualizarYa(this)
    }

    override fun onResume() {
        super.onResume()
        App.enPrimerPlano = true
        Actualizador.revisar(this, BASE, Actualizador.APK)
    }

    override fun onPause() {
        App.enPrimerPlano = false
        super.onPause()
    }
}
